package com.garletia.agent.services.administration.configuration.guice;

import com.google.inject.Binder;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.administration.MuleAgentAdministrationService;

/**
 * class responsible to provide configuration binding of concrete implementations of Agent Settings services
 *
 */
public class AdministrationModuleProvider extends BaseModuleProvider {


    @Override
    protected void configureModule(Binder binder) {
        // Registers MuleAgentAdministrationService as the AdministrationService implementation
        // through the base provider's named-singleton binding.
        bindNamedSingleton(binder, AdministrationService.class, MuleAgentAdministrationService.class);
    }

}
