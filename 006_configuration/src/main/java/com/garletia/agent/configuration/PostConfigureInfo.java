/*
 * Immutable value object grouping a component's name, its instance and its class, created by
 * PostConfigurableInjectorListener and passed to ConfigurablePropertyModule.runPostConfigure.
 */
package com.garletia.agent.configuration;

public class PostConfigureInfo {

  private final String componentName;
  private final Object componentInstance;
  /**
   * Stored separately from the instance; the listener fills it with the instance's runtime class.
   */
  private final Class componentClass;

  public PostConfigureInfo(String componentName, Object componentInstance, Class componentClass) {
    this.componentName = componentName;
    this.componentInstance = componentInstance;
    this.componentClass = componentClass;
  }

  public String getComponentName() {
    return componentName;
  }

  public Object getComponentInstance() {
    return componentInstance;
  }

  public Class getComponentClass() {
    return componentClass;
  }
}
