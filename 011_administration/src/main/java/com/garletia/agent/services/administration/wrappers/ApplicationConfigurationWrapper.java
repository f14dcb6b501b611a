/*
 * Pairs an array of application configurations with an expected application name so that validate
 * can check every configuration belongs to that application.
 */
package com.garletia.agent.services.administration.wrappers;

import com.garletia.agent.configuration.ApplicationConfiguration;

public class ApplicationConfigurationWrapper {

    private ApplicationConfiguration[] configurations;
    private String applicationName;

    private ApplicationConfigurationWrapper(ApplicationConfiguration[] configurations, String applicationName) {
        this.configurations = configurations;
        this.applicationName = applicationName;
    }

    public static ApplicationConfigurationWrapper create(ApplicationConfiguration[] configurations, String applicationName) {
        return new ApplicationConfigurationWrapper(configurations, applicationName);
    }

    /**
     * Throws at the first configuration whose name differs, e.g. expected 'a' with names [a, b]
     * fails on 'b'. An empty array passes. A null array or a null configuration name throws
     * NullPointerException instead.
     */
    public void validate() throws IllegalArgumentException {
        for (final ApplicationConfiguration configuration : configurations) {
            if (!configuration.getApplicationName().equals(applicationName)) {
                throw new IllegalArgumentException(String.format("Application name '%s' does not match artifact name (%s).", applicationName, configuration.getApplicationName()));
            }
        }
    }

}
