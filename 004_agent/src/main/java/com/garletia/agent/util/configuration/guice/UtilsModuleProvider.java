/*
 * Registers the agent's utility services with Guice as named singletons. Each registration maps
 * the service type to its default implementation, including the authentication-proxy factory.
 */
package com.garletia.agent.util.configuration.guice;

import com.google.inject.Binder;
import com.garletia.agent.clients.AuthenticationProxyFactory;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.services.DateService;
import com.garletia.agent.services.LicenseService;
import com.garletia.agent.services.MuleConfigurationService;
import com.garletia.agent.services.RuntimeVersionService;
import com.garletia.agent.util.DefaultLicenseService;
import com.garletia.agent.util.DefaultRuntimeVersionService;
import com.garletia.agent.util.client.DefaultAuthenticationProxyFactory;
import com.garletia.agent.util.service.AgentCertificateManagerService;
import com.garletia.agent.util.service.DefaultDateService;
import com.garletia.agent.util.service.DefaultMuleConfigurationService;

public class UtilsModuleProvider extends BaseModuleProvider {

  @Override
  protected void configureModule(Binder binder) {
    bindNamedSingleton(binder, LicenseService.class, DefaultLicenseService.class);
    bindNamedSingleton(binder, RuntimeVersionService.class, DefaultRuntimeVersionService.class);
    // Code that injects AuthenticationProxyFactory receives DefaultAuthenticationProxyFactory,
    // which creates a new client on each create call.
    bindNamedSingleton(binder, AuthenticationProxyFactory.class, DefaultAuthenticationProxyFactory.class);
    // Binds the class to itself, so consumers inject the concrete AgentCertificateManagerService
    // type directly.
    bindNamedSingleton(binder, AgentCertificateManagerService.class, AgentCertificateManagerService.class);
    bindNamedSingleton(binder, DateService.class, DefaultDateService.class);
    bindNamedSingleton(binder, MuleConfigurationService.class, DefaultMuleConfigurationService.class);
  }
}
