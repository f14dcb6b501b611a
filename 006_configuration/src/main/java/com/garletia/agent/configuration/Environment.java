/*
 * Singleton whose getMasterPassword reads the AGENT_VAR_master_password environment variable on
 * each call, returning null when it is unset.
 */
package com.garletia.agent.configuration;

public class Environment {

    private static final Environment instance = new Environment();
    public static final String VARIABLE_MASTER_PASSWORD = "AGENT_VAR_master_password";

    private Environment() {}

    public static Environment getInstance() {
        return instance;
    }

    public String getMasterPassword() {
        return System.getenv(VARIABLE_MASTER_PASSWORD);
    }
}
