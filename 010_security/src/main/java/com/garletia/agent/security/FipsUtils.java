package com.garletia.agent.security;

import java.security.NoSuchAlgorithmException;

/**
 * Each method builds a fresh manager from the FIPS configuration property, so every call re-reads
 * it and nothing is cached.
 */
public class FipsUtils {

    public static String getProvider() {
        return AgentSecurityManagerBuilder.create().useFipsConfigurationProperty().build().getCryptographyStrategy().getProvider().name();
    }

    public static void initializeFips() throws InstantiationException, IllegalAccessException, ClassNotFoundException, NoSuchAlgorithmException {
        // This runs the selected strategy's property setup and then its provider registration.
        AgentSecurityManagerBuilder.create().useFipsConfigurationProperty().build().initialize();
    }

    public static boolean isFipsEnabled()  {
        return AgentSecurityManagerBuilder.create().useFipsConfigurationProperty().build().isFipsEnabled();
    }

    public static String getKeystoreType() {
        return AgentSecurityManagerBuilder.create().useFipsConfigurationProperty().build().getCryptographyStrategy().getKeystoreType().name();
    }

}
