package com.garletia.agent.configuration.properties;

import com.garletia.agent.exception.AgentException;

import java.util.function.Supplier;

/**
 * It's an environment variable descriptor
 */
public interface AgentProperty {

    /**
     * @return environment variable's name
     */
    String getName();

    /**
     * @return <code>true</code> if the property value is blank
     */
    boolean isBlank();

    /**
     * @return value of the environment variable
     */
    String getValue();

    /**
     * Returns the value, or throws the supplied exception when the value is blank.
     */
    String orElseThrow(Supplier<? extends AgentException> exceptionSupplier) throws AgentException;

}
