package com.garletia.agent.rest.configuration.guice;

import com.google.inject.Binder;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.rest.RestAgentTransport;

/**
 * Registers RestAgentTransport as the transport that this module provides.
 */
public class RestModuleProvider extends BaseModuleProvider {

  @Override
  protected void configureModule(Binder binder) {
    bindTransport(binder, RestAgentTransport.class);
  }
}
