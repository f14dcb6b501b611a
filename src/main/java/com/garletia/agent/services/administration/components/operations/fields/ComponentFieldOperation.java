package com.garletia.agent.services.administration.components.operations.fields;

import com.garletia.agent.services.administration.exception.FieldOperationException;

/**
 * Applies one requested value to one field of a component and persists it.
 */
public interface ComponentFieldOperation {

  void execute() throws FieldOperationException;
}
