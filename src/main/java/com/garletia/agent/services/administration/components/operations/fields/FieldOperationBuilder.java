package com.garletia.agent.services.administration.components.operations.fields;

import com.garletia.agent.exception.InvalidFieldException;
import com.garletia.agent.services.administration.wrappers.FieldWrapper;

/**
 * Picks the operation for a field: an application-level field is replaced or updated per
 * application, another dynamic field is set at agent level; a static field takes none.
 */
public class FieldOperationBuilder {

  private FieldOperation operation;
  private FieldWrapper field;
  private ComponentFieldOperationRequest request;

  public static FieldOperationBuilder create() {
    return new FieldOperationBuilder();
  }

  public FieldOperationBuilder from(FieldOperation operation, FieldWrapper field, ComponentFieldOperationRequest request) {
    this.operation = operation;
    this.field = field;
    this.request = request;
    return this;
  }

  public ComponentFieldOperation build() throws InvalidFieldException {
    if (field.isDynamicApplicationConfiguration()) {
      if (operation == FieldOperation.REPLACE) {
        return new ApplicationReplaceFieldOperation(request);
      }
      if (operation == FieldOperation.UPDATE && request.getApplicationName() != null) {
        return new ApplicationUpdateFieldOperation(request);
      }
      throw new InvalidFieldException();
    }
    if (field.isDynamicConfiguration()) {
      return new AgentFieldOperation(operation, request);
    }
    throw new InvalidFieldException();
  }
}
