/*
 * Replace operation: deletes the stored copies of the targeted applications, then puts the
 * request's array into the field unchanged, after which the base class re-serializes what was
 * stored.
 */
package com.garletia.agent.services.administration.components.operations.fields;

import com.garletia.agent.configuration.ApplicationConfiguration;
import com.garletia.agent.services.administration.components.serialization.ApplicationSerializationStrategy;
import com.garletia.agent.services.administration.exception.FieldExecutorException;

public class ApplicationReplaceFieldOperation extends ApplicationFieldOperation {

	public ApplicationReplaceFieldOperation(final ComponentFieldOperationRequest request) {
		super(request);
	}

	@Override
	public void beforeReplace() throws FieldExecutorException {
		ApplicationConfiguration[] configurations = this.getCurrentConfigurations();
		// With nothing in the field yet, there is no serialized copy to delete.
		if (configurations == null) {
			return;
		}
		final String requestAppName = this.getRequestApplicationName();
		for (ApplicationConfiguration configuration : configurations) {
			// A null request name targets every application currently in the field; for example,
			// current apps A and B with no name in the request deletes both.
			if (requestAppName == null || requestAppName.equals(configuration.getApplicationName())) {
				final ApplicationSerializationStrategy strategy = (ApplicationSerializationStrategy) this.getSerializationStrategy();
				strategy.delete(configuration.getApplicationName());
			}
		}
	}

	@Override
	public ApplicationConfiguration[] buildFieldValue() {
		return this.getRequestFieldValue();
	}

}
