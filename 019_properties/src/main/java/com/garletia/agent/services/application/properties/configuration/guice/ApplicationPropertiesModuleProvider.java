/*
 * Guice module that binds the application properties service by handing
 * AgentApplicationPropertiesService to the base class's bindConcreteService helper.
 */
package com.garletia.agent.services.application.properties.configuration.guice;

import com.google.inject.Binder;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.services.application.properties.AgentApplicationPropertiesService;

/**
 * This module manages the Application Properties service bindings.
 */
public class ApplicationPropertiesModuleProvider extends BaseModuleProvider {

  @Override
  protected void configureModule(Binder binder) {
    bindConcreteService(binder, AgentApplicationPropertiesService.class);
  }
}
