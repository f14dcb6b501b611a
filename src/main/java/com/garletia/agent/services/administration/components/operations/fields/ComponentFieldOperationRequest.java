package com.garletia.agent.services.administration.components.operations.fields;

import com.garletia.agent.services.administration.components.operations.fields.executors.ComponentFieldExecutor;
import com.garletia.agent.services.administration.components.serialization.ComponentSerializationStrategy;

/**
 * What a field operation works with: the field's executor and serialization strategy, the
 * requested value, the application it is for (null for agent-level values) and whether the
 * restart step is skipped.
 */
public class ComponentFieldOperationRequest {

  private final ComponentFieldExecutor fieldExecutor;
  private final ComponentSerializationStrategy serializationStrategy;
  private final Object fieldValue;
  private final String applicationName;
  private final boolean restartDisabled;

  public ComponentFieldOperationRequest(ComponentFieldExecutor fieldExecutor,
                                        ComponentSerializationStrategy serializationStrategy, Object fieldValue,
                                        String applicationName, boolean restartDisabled) {
    this.fieldExecutor = fieldExecutor;
    this.serializationStrategy = serializationStrategy;
    this.fieldValue = fieldValue;
    this.applicationName = applicationName;
    this.restartDisabled = restartDisabled;
  }

  public ComponentFieldExecutor getFieldExecutor() {
    return fieldExecutor;
  }

  public ComponentSerializationStrategy getSerializationStrategy() {
    return serializationStrategy;
  }

  public Object getFieldValue() {
    return fieldValue;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public boolean isRestartDisabled() {
    return restartDisabled;
  }
}
