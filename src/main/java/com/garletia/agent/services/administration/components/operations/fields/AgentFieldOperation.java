package com.garletia.agent.services.administration.components.operations.fields;

import com.garletia.agent.services.administration.components.serialization.AgentSerializationStrategy;
import com.garletia.agent.services.administration.exception.FieldExecutorException;
import com.garletia.agent.services.administration.exception.FieldOperationException;

/**
 * Replaces, updates or deletes an agent-level field: an update or delete goes through the field's
 * update or delete method when it names one, else the value is set. The field's value is then
 * written to the agent's descriptor and the field restarted if it requires it.
 */
public class AgentFieldOperation implements ComponentFieldOperation {

  private final FieldOperation operation;
  private final ComponentFieldOperationRequest request;

  public AgentFieldOperation(FieldOperation operation, ComponentFieldOperationRequest request) {
    this.operation = operation;
    this.request = request;
  }

  @Override
  public void execute() throws FieldOperationException {
    try {
      Object value = request.getFieldValue();
      boolean invoked = false;
      if (operation == FieldOperation.UPDATE) {
        invoked = request.getFieldExecutor().invokeUpdateMethodIfNeeded(value);
      } else if (operation == FieldOperation.DELETE) {
        invoked = request.getFieldExecutor().invokeDeleteMethodIfNeeded(value);
      }
      if (!invoked) {
        request.getFieldExecutor().setFieldValue(value);
      }
      ((AgentSerializationStrategy) request.getSerializationStrategy()).replace(request.getFieldExecutor().getFieldValue());
      if (!request.isRestartDisabled()) {
        request.getFieldExecutor().restartFieldIfNeeded();
      }
    } catch (FieldExecutorException e) {
      throw new FieldOperationException(e.getMessage(), e);
    }
  }
}
