/*
 * Defines a fixed set of three configuration action constants.
 */
package com.garletia.agent.services.administration;

public enum ComponentConfigurationAction {
    REPLACE, UPDATE, DELETE;
}
