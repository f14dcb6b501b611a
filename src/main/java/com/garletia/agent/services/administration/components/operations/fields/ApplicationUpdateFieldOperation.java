package com.garletia.agent.services.administration.components.operations.fields;

import com.garletia.agent.configuration.ApplicationConfiguration;
import com.garletia.agent.services.administration.exception.FieldExecutorException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Puts the request's configurations in place of those of the request's application, keeping the
 * other applications' entries.
 */
public class ApplicationUpdateFieldOperation extends ApplicationFieldOperation {

  public ApplicationUpdateFieldOperation(ComponentFieldOperationRequest request) {
    super(request);
  }

  @Override
  protected void beforeReplace() {
  }

  @Override
  protected ApplicationConfiguration[] buildFieldValue() throws FieldExecutorException {
    return ArrayUtils.addAll(getCurrentConfigurationsExcludingByTheApplicationNameInTheRequest(), getRequestFieldValue());
  }
}
