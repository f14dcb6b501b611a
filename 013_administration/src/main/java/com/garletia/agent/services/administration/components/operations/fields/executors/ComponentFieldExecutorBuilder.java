/*
 * Chooses the executor that applies values to one component field. Any field marked for dynamic
 * configuration or dynamic application configuration gets a DefaultFieldExecutor, which shares the
 * builder's component, descriptor and Gson. Other fields are rejected. One builder can serve
 * several fields if from is called before each build.
 */
package com.garletia.agent.services.administration.components.operations.fields.executors;

import com.google.gson.Gson;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;
import com.garletia.agent.exception.InvalidFieldException;
import com.garletia.agent.services.administration.wrappers.ComponentWrapper;
import com.garletia.agent.services.administration.wrappers.FieldWrapper;

/**
 * Component Field Executor Builder creates the executor that handles the
 * assignment of the field value. Fields with dynamic configuration or dynamic
 * application configuration get a {@link DefaultFieldExecutor}.
 */
public class ComponentFieldExecutorBuilder {

  private ComponentWrapper component;

  private FieldWrapper field;

  private MuleAgentDescriptor descriptor;

  private Gson gson;

  private ComponentFieldExecutorBuilder(ComponentWrapper component, MuleAgentDescriptor descriptor,
                                        Gson gson) {
    this.component = component;
    this.descriptor = descriptor;
    this.gson = gson;
  }

  public static ComponentFieldExecutorBuilder create(ComponentWrapper component,
                                                     MuleAgentDescriptor descriptor, Gson gson) {
    return new ComponentFieldExecutorBuilder(component, descriptor, gson);
  }

  /**
   * This must be called before build, because build reads the field straight away and has no null
   * check. Each call replaces the field set before it.
   */
  public ComponentFieldExecutorBuilder from(FieldWrapper field) {
    this.field = field;
    return this;
  }

  public ComponentFieldExecutor build() throws InvalidFieldException {
    boolean isDynamicApplicationConfiguration = field.isDynamicApplicationConfiguration();
    boolean isDynamicConfiguration = field.isDynamicConfiguration();

    // Either flag is enough. A field with both flags set still gets the same DefaultFieldExecutor.
    if (isDynamicConfiguration || isDynamicApplicationConfiguration) {
      return new DefaultFieldExecutor(component, field, descriptor, gson);
    }

    // This is reached only when the field has neither flag.
    throw new InvalidFieldException();
  }

}
