package com.garletia.agent.services.configuration.guice;

import com.google.inject.Binder;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.garletia.agent.configuration.common.AuthProxyClientProvider;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.domain.switcher.ConfigurationNotification;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.ApplicationValidatorService;
import com.garletia.agent.services.DomainService;
import com.garletia.agent.services.application.DefaultApplicationValidatorService;
import com.garletia.agent.services.application.DefaultDomainService;
import com.garletia.agent.services.scheduling.AgentSchedulingService;
import com.garletia.agent.services.scheduling.DefaultAgentSchedulingService;

/**
 * Binds what the administration and application services use and no module binds: the client
 * provider of the authentication proxy, the set of configuration notification handlers, the validator of applications, the flows' schedulers and
 * the runtime's domains.
 */
public class ServicesSupportModuleProvider extends BaseModuleProvider {

  @Override
  protected void configureModule(Binder binder) {
    binder.bind(AuthProxyClientProvider.class).in(Scopes.SINGLETON);
    binder.bind(ApplicationValidatorService.class).to(DefaultApplicationValidatorService.class).in(Scopes.SINGLETON);
    bindService(binder, AgentSchedulingService.class, DefaultAgentSchedulingService.class);
    bindService(binder, DomainService.class, DefaultDomainService.class);
    // The configuration handlers that the administration service reports to; none until a module adds them.
    Multibinder.newSetBinder(binder, new TypeLiteral<InternalMessageHandler<ConfigurationNotification>>() {});
  }
}
