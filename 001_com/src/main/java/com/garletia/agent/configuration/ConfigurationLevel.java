package com.garletia.agent.configuration;

/**
 * Describes the different level in which a configuration parameter would be set.
 */
public enum ConfigurationLevel {
    /**
     * Declared from widest to narrowest scope, as described on Configurable.level(); GLOBAL is its
     * default.
     */
    GLOBAL, DOMAIN, APPLICATION, FLOW
}
