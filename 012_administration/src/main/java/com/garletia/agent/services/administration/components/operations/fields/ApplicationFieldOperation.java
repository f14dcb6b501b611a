/*
 * Base for operations that swap a component's application-level configuration array and keep the
 * serialized copy in step. execute runs a fixed sequence: the subclass's beforeReplace hook, then
 * buildFieldValue to produce the new array, which the request's field executor writes into the
 * field, then afterReplace to re-serialize, and finally the executor decides whether a restart is
 * needed. All data comes from the one request given at construction, which carries the executor,
 * the new value, the serialization strategy and an optional application name.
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

	/**
	 * Shared by every step; the casting getters below assume both the request's field value and
	 * the executor's current value are ApplicationConfiguration arrays.
	 */
	private ComponentFieldOperationRequest request;

	protected ApplicationFieldOperation(ComponentFieldOperationRequest request) {
		this.request = request;
	}

	protected ComponentFieldExecutor getFieldExecutor() {
		return request.getFieldExecutor();
	}

	protected ApplicationConfiguration[] getRequestFieldValue() {
		return (ApplicationConfiguration[]) request.getFieldValue();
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
			this.beforeReplace();
			final Object value = this.buildFieldValue();
			this.replace(value);
			this.afterReplace();
			// Restart runs last, so the component restarts with a value already stored in the
			// field and re-serialized.
			this.getFieldExecutor().restartFieldIfNeeded();
		} catch (FieldExecutorException e) {
			// Executor failures reach callers as FieldOperationException, with the original
			// exception kept as the cause.
			throw new FieldOperationException(e.getMessage(), e);
		}
	}

	private void replace(final Object value) throws FieldExecutorException {
		this.getFieldExecutor().setFieldValue(value);
	}

	protected abstract void beforeReplace() throws FieldExecutorException;

	protected abstract ApplicationConfiguration[] buildFieldValue() throws FieldExecutorException;

	/**
	 * Reads the field back after the write, so it serializes what the executor actually stored.
	 * Each matching configuration is replaced under its own application name as a one-element
	 * array, and a null request name matches every configuration.
	 */
	protected void afterReplace() throws FieldExecutorException {
		final ApplicationConfiguration[] configurations = this.getCurrentConfigurations();
		final String requestAppName = getRequestApplicationName();
		for (ApplicationConfiguration configuration : configurations) {
			if (requestAppName == null || requestAppName.equals(configuration.getApplicationName())) {
				final ApplicationSerializationStrategy strategy = (ApplicationSerializationStrategy) request.getSerializationStrategy();
				final ApplicationConfiguration[] configurationAsArray = { configuration };
				strategy.replace(configuration.getApplicationName(), configurationAsArray);
			}
		}
	}

	protected ApplicationConfiguration[] getCurrentConfigurations() throws FieldExecutorException {
		return (ApplicationConfiguration[]) request.getFieldExecutor().getFieldValue();
	}

	/**
	 * Returns an empty array when the field is null. Passing through a HashSet drops the field's
	 * order and merges entries that are equal by equals.
	 */
	protected ApplicationConfiguration[] getCurrentConfigurationsExcludingByTheApplicationNameInTheRequest() throws FieldExecutorException {
		final ApplicationConfiguration[] currentConfigurations = this.getCurrentConfigurations();
		final Set<ApplicationConfiguration> updatedConfigurations = new HashSet<>();
		if (currentConfigurations != null) {
			for (ApplicationConfiguration configuration : currentConfigurations) {
				if (!this.getRequestApplicationName().equals(configuration.getApplicationName())) {
					updatedConfigurations.add(configuration);
				}
			}
		}
		return updatedConfigurations.stream().toArray(ApplicationConfiguration[]::new);
	}

}
