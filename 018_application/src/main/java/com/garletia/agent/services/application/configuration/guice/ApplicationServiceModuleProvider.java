/*
 * Supplies Guice wiring for the application service: configureModule hands ApplicationService and
 * AgentApplicationService to the inherited bindService helper.
 */
package com.garletia.agent.services.application.configuration.guice;

import com.google.inject.Binder;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.services.ApplicationService;
import com.garletia.agent.services.application.AgentApplicationService;

public class ApplicationServiceModuleProvider extends BaseModuleProvider {

  @Override
  protected void configureModule(Binder binder) {
    bindService(binder, ApplicationService.class, AgentApplicationService.class);
  }

}
