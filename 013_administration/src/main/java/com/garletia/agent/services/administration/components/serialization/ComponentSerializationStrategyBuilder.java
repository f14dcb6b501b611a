package com.garletia.agent.services.administration.components.serialization;

import com.google.gson.Gson;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;
import com.garletia.agent.exception.InvalidFieldException;
import com.garletia.agent.services.administration.wrappers.ComponentWrapper;
import com.garletia.agent.services.administration.wrappers.FieldWrapper;

/**
 * Component Serialization Strategy Builder creates the direction of work the
 * strategy should follow before the assignment or removal of the serialized content can be made.
 * <br/>
 * There are two strategies at the moment, the {@link ApplicationSerializationStrategy}
 * and the {@link AgentSerializationStrategy}.
 */
public class ComponentSerializationStrategyBuilder {

  private ComponentWrapper component;

  private FieldWrapper field;

  private MuleAgentDescriptor descriptor;

  private Gson gson;

  private ComponentSerializationStrategyBuilder(ComponentWrapper component, MuleAgentDescriptor descriptor,
                                                Gson gson) {
    this.component = component;
    this.descriptor = descriptor;
    this.gson = gson;
  }

  public static ComponentSerializationStrategyBuilder create(ComponentWrapper component,
                                                             MuleAgentDescriptor descriptor, Gson gson) {
    return new ComponentSerializationStrategyBuilder(component, descriptor, gson);
  }

  public ComponentSerializationStrategyBuilder from(FieldWrapper field) {
    this.field = field;
    return this;
  }

  /**
   * from must be called before build. The result is only a marker interface, so callers cast to
   * the concrete strategy to reach replace, whose parameters differ between the two.
   */
  public ComponentSerializationStrategy build() throws InvalidFieldException {
    boolean allowDynamicApplicationConfiguration = field.isDynamicApplicationConfiguration();
    // Checked first, so a field flagged for both kinds of dynamic configuration gets the
    // per-application strategy.
    if (allowDynamicApplicationConfiguration) {
      return ApplicationSerializationStrategy.create(component, field, descriptor, gson);
    }

    boolean allowDynamicConfiguration = field.isDynamicConfiguration();
    if (allowDynamicConfiguration) {
      return AgentSerializationStrategy.create(component, field, descriptor, gson);
    }

    // A field with neither kind of dynamic configuration has no strategy.
    throw new InvalidFieldException();
  }

}
