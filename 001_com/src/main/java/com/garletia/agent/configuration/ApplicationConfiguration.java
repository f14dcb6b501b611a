package com.garletia.agent.configuration;

/**
 * Contains the Application's configuration values.
 */
public interface ApplicationConfiguration {

    /**
     * Retrieves the application name
     *
     * @return the name of the application.
     */
    String getApplicationName();
}
