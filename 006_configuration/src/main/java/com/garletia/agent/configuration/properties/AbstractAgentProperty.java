package com.garletia.agent.configuration.properties;

import com.garletia.agent.configuration.Environment;
import com.garletia.agent.exception.AgentException;

import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;

/**
 * Default implementation for any AgentProperty
 */
public abstract class AbstractAgentProperty implements AgentProperty {

    private Environment environment;

    /**
     * Create a new instance
     * @param environment environment which contains all the environment variables and the configured properties @see {@link Environment}
     */
    protected AbstractAgentProperty(Environment environment) {
        this.environment = environment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBlank() {
        // Null, empty and whitespace-only values all count as blank.
        return StringUtils.isBlank(getValue());
    }

    /**
     * @return environment that contains all the Environment variables and all the configured properties
     */
    protected Environment getEnvironment() {
        return environment;
    }

    @Override
    public String orElseThrow(Supplier<? extends AgentException> exceptionSupplier) throws AgentException {
        // The supplier is only invoked for a blank value. Otherwise getValue is read again and
        // returned.
        if(isBlank()) {
            throw exceptionSupplier.get();
        }
        return getValue();
    }
}
