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
     * Validates that all the application configurations set the expected application name
     * @throws IllegalArgumentException if at least one configuration does not have the expected application name set
     */
    public void validate() throws IllegalArgumentException {
        // An empty array always passes. A null array, or a null element in it, throws
        // NullPointerException instead.
        for (ApplicationConfiguration configuration:configurations) {
            // A null configuration name never matches, even when the expected name is null. The
            // first mismatch throws, so later configurations go unchecked.
            if(configuration.getApplicationName() == null || !configuration.getApplicationName().equals(applicationName)) {
                throw new IllegalArgumentException(String.format("Application name '%s' does not match artifact name (%s).", applicationName, configuration.getApplicationName()));
            }
        }
    }
}
