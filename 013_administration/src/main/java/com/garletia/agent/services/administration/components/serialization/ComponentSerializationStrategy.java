package com.garletia.agent.services.administration.components.serialization;

/**
 * Marker interface for the strategies that persist the configuration
 * of a component field.
 *
 */
public interface ComponentSerializationStrategy {

}
