/*
 * Template for operations that change a component field holding an array of
 * ApplicationConfiguration. execute runs beforeReplace, has the subclass build the new array, and
 * writes it through the field executor. afterReplace then persists the field's current
 * configurations through the request's serialization strategy. Unless the request disables
 * restart, the executor is finally asked to restart the field, and executor failures surface as
 * FieldOperationException.
 */
package com.garletia.agent.services.administration.components.operations.fields;

import com.garletia.agent.configuration.ApplicationConfiguration;
import com.garletia.agent.services.administration.components.operations.fields.executors.ComponentFieldExecutor;
import com.garletia.agent.services.administration.components.serialization.ApplicationSerializationStrategy;
import com.garletia.agent.services.administration.components.serialization.ComponentSerializationStrategy;
import com.garletia.agent.services.administration.exception.FieldExecutorException;
import com.garletia.agent.services.administration.exception.FieldOperationException;

import java.util.HashSet;
import java.util.Set;

public abstract class ApplicationFieldOperation implements ComponentFieldOperation {

    private ComponentFieldOperationRequest request;

    protected ApplicationFieldOperation(ComponentFieldOperationRequest request) {
        this.request = request;
    }

    protected ComponentFieldExecutor getFieldExecutor() {
        return request.getFieldExecutor();
    }

    protected ApplicationConfiguration[] getRequestFieldValue() {
        // Casts the raw request value; anything that is not an ApplicationConfiguration array
        // throws ClassCastException here.
        return ((ApplicationConfiguration[]) request.getFieldValue());
    }

    protected ComponentSerializationStrategy getSerializationStrategy() {
        return request.getSerializationStrategy();
    }

    protected String getRequestApplicationName() {
        return request.getApplicationName();
    }

    @Override
    public void execute() throws FieldOperationException {
        try {
            beforeReplace();
            final Object value = buildFieldValue();
            replace(value);
            afterReplace();

            // The restart is skipped only after the new value has already been written and
            // persisted.
            if (request.isRestartDisabled()) {
                return;
            }

            getFieldExecutor().restartFieldIfNeeded();
        } catch (FieldExecutorException e) {
            // Wrapping to throw appropriate exception type above
            throw new FieldOperationException(e.getMessage(), e);
        }
    }

    private void replace(final Object value) throws FieldExecutorException {
        getFieldExecutor().setFieldValue(value);
    }

    protected abstract void beforeReplace() throws FieldExecutorException;

    protected abstract ApplicationConfiguration[] buildFieldValue() throws FieldExecutorException;

    /**
     * Reads the value back from the field after the write, so it persists what the component
     * actually holds. Each matching configuration is replaced under its own application name as a
     * one-element array.
     */
    protected void afterReplace() throws FieldExecutorException {
        final ApplicationConfiguration[] currentConfigurations = getCurrentConfigurations();
        final String requestAppName = getRequestApplicationName();

        for (final ApplicationConfiguration configuration : currentConfigurations) {
            // Only the request's application is persisted again; a null request name means all.
            if (requestAppName != null && !requestAppName.equals(configuration.getApplicationName())) {
                continue;
            }
            // Assumes the request's strategy is an ApplicationSerializationStrategy; any other
            // kind throws ClassCastException.
            final ApplicationSerializationStrategy serializationStrategy = (ApplicationSerializationStrategy) request
                    .getSerializationStrategy();

            final ApplicationConfiguration[] configurationAsArray = {configuration};
            serializationStrategy.replace(configuration.getApplicationName(), configurationAsArray);
        }
    }

    protected ApplicationConfiguration[] getCurrentConfigurations() throws FieldExecutorException {
        return (ApplicationConfiguration[]) request.getFieldExecutor().getFieldValue();
    }

    /**
     * Returns every current configuration whose application name differs from the request's, e.g.
     * current [a, b, c] with request name b gives {a, c}. A null field value gives an empty array.
     * A HashSet collects the result, so order is not kept and equal configurations collapse into
     * one.
     */
    protected ApplicationConfiguration[] getCurrentConfigurationsExcludingByTheApplicationNameInTheRequest() throws FieldExecutorException {
        final ApplicationConfiguration[] currentConfigurations = getCurrentConfigurations();
        final Set<ApplicationConfiguration> updatedConfigurations = new HashSet<>();

        if (currentConfigurations != null) {
            for (ApplicationConfiguration configuration : currentConfigurations) {
                // Unlike afterReplace, this needs a non-null request name, otherwise the call
                // throws NullPointerException.
                if (!getRequestApplicationName().equals(configuration.getApplicationName())) {
                    updatedConfigurations.add(configuration);
                }
            }
        }

        return updatedConfigurations.stream().toArray(ApplicationConfiguration[]::new);
    }
}
