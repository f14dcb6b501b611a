/*
 * Registers UbpContainerService with the Guice binder as a concrete service when the base provider
 * configures this module.
 */
package com.garletia.agent.ubp.plugin.configuration.guice;

import com.google.inject.Binder;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.ubp.plugin.service.UbpContainerService;

public class UbpModuleProvider extends BaseModuleProvider {

    @Override
    protected void configureModule(Binder binder) {
        bindConcreteService(binder, UbpContainerService.class);
    }
}
