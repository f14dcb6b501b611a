/*
 * Registers the tracking service with Guice by handing the base provider's binding helper the
 * TrackingService interface and its AgentTrackingService implementation.
 */
package com.garletia.agent.services.tracking.configuration.guice;

import com.google.inject.Binder;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.services.TrackingService;
import com.garletia.agent.services.tracking.AgentTrackingService;

public class TrackingModuleProvider extends BaseModuleProvider {

    @Override
    protected void configureModule(Binder binder) {
        bindService(binder, TrackingService.class, AgentTrackingService.class);
    }

}
