/*
 * Saves the per-application values of a component field into the descriptor. Each entry is keyed
 * by the class of the component's switcher, the field and the application name. replace stores a
 * non-empty array as given. A null or empty array is passed to delete instead, which stores an
 * empty list for that application.
 */
package com.garletia.agent.services.administration.components.serialization;

import com.google.gson.Gson;
import com.garletia.agent.configuration.ApplicationConfiguration;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;
import com.garletia.agent.services.administration.wrappers.ComponentWrapper;
import com.garletia.agent.services.administration.wrappers.FieldWrapper;

import java.util.Collections;

/**
 * Replaces or deletes the per-application configuration of an
 * Agent component field.
 *
 */
public class ApplicationSerializationStrategy implements ComponentSerializationStrategy {

  private ComponentWrapper component;

  private FieldWrapper field;

  private MuleAgentDescriptor descriptor;

  private Gson gson;

  private ApplicationSerializationStrategy(ComponentWrapper component,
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
  public static ApplicationSerializationStrategy create(ComponentWrapper component,
                                                        FieldWrapper field,
                                                        MuleAgentDescriptor descriptor,
                                                        Gson gson) {
    return new ApplicationSerializationStrategy(component, field, descriptor, gson);
  }

  public void replace(String applicationName, Object value) {
    // The cast expects ApplicationConfiguration[]. A null value passes the cast, but any other
    // type throws ClassCastException before anything is written.
    ApplicationConfiguration[] valueAsArray = (ApplicationConfiguration[]) value;

    // For example, new ApplicationConfiguration[0] takes this branch, and the application's entry
    // becomes an empty list.
    if (valueAsArray == null || valueAsArray.length == 0) {
      this.delete(applicationName);
    } else {
      this.descriptor.setFieldValue(this.component.toSwitcher().getClass(), field.toField(),
                                    valueAsArray, applicationName);
    }
  }

  public void delete(String applicationName) {
    // An empty list is written instead of null, so the entry for the application is cleared rather
    // than given a null value.
    this.descriptor.setFieldValue(this.component.toSwitcher().getClass(), field.toField(),
                                  Collections.emptyList(), applicationName);
  }

}
