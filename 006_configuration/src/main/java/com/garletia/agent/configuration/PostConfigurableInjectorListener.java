/*
 * Guice injection listener that, after a component is injected, hands its registered name and
 * instance to ConfigurablePropertyModule's post-configure step.
 */
package com.garletia.agent.configuration;

import com.google.inject.spi.InjectionListener;

public class PostConfigurableInjectorListener<T> implements InjectionListener<T> {

  private final String componentName;

  public PostConfigurableInjectorListener(String componentName) {
    this.componentName = componentName;
  }

  @Override
  public void afterInjection(Object i) {
    // The class passed on is the instance's runtime class, not the type parameter.
    ConfigurablePropertyModule.runPostConfigure(new PostConfigureInfo(componentName, i, i.getClass()));
  }

}
