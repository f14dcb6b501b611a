package com.garletia.agent.services.administration.components.serialization;

import com.google.gson.Gson;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;
import com.garletia.agent.services.administration.wrappers.ComponentWrapper;
import com.garletia.agent.services.administration.wrappers.FieldWrapper;

/**
 * This strategy persists the value of a dynamically configurable field
 * in the Agent configuration.
 */
public class AgentSerializationStrategy implements ComponentSerializationStrategy {

  private ComponentWrapper component;

  private FieldWrapper field;

  private MuleAgentDescriptor descriptor;

  private Gson gson;

  private AgentSerializationStrategy(ComponentWrapper component,
                                     FieldWrapper field,
                                     MuleAgentDescriptor descriptor,
                                     Gson gson) {
    this.component = component;
    this.field = field;
    this.descriptor = descriptor;
    this.gson = gson;
  }

  /**
   * Create a strategy for the supplied component field.
   */
  public static AgentSerializationStrategy create(ComponentWrapper component,
                                                  FieldWrapper field,
                                                  MuleAgentDescriptor descriptor,
                                                  Gson gson) {
    return new AgentSerializationStrategy(component, field, descriptor, gson);
  }

  /**
   * We use the component Descriptor to get the field value parsed as supplied field type. 
   * We set the value to the component field supplied
   */
  public void replace(Object value) {

    // A null value is written as null directly and skips the descriptor's string conversion.
    if (value == null) {
      this.descriptor.setFieldValue(component.toSwitcher().getClass(), field.toField(), null);
      return;
    }

    String valueAsString = this.parseToString(value);

    // Round-trips the value through its string form so the descriptor can convert it to the
    // field's declared type before it is stored.
    Object valueAsObject = this.descriptor.getStringFieldValue(field.toField(), valueAsString);

    // Null means the conversion failed; nothing is written to the descriptor.
    if (valueAsObject == null) {
      throw new IllegalArgumentException(String.format("Unable to get field %s", field));
    }

    this.descriptor.setFieldValue(component.toSwitcher().getClass(), field.toField(), valueAsObject);
  }

  private String parseToString(Object value) {
    String valueAsString;
    // Strings go through unchanged because Gson would wrap them in quotes. The check is on the
    // value's runtime type, not on the field's type as in DefaultFieldExecutor.
    if (value instanceof String) {
      valueAsString = (String) value;
    } else {
      valueAsString = this.gson.toJson(value);
    }
    return valueAsString;
  }

}
