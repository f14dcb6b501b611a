package com.garletia.agent.security;

import com.garletia.agent.security.model.KeystoreType;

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

    /**
     * The password that opens the agent's truststore, which is saved with the keystore password.
     * A JKS truststore is opened without one, as its certificates need no password to be read.
     */
    public static char[] getTrustStorePassword(char[] keystorePassword) {
        return getTrustStorePassword(getKeystoreType(), keystorePassword);
    }

    public static char[] getTrustStorePassword(String keystoreType, char[] keystorePassword) {
        return KeystoreType.JKS.name().equals(keystoreType) ? null : keystorePassword;
    }

}
