/*
 * Registers the monitoring services with Guice through the bindService helper inherited from
 * BaseModuleProvider, serving ApplicationMetricService with ApplicationMonitoringPublisherService
 * and MonitoringService with JMXPublisherService.
 */
package com.garletia.agent.services.monitoring.configuration.guice;

import com.google.inject.Binder;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.services.ApplicationMetricService;
import com.garletia.agent.services.MonitoringService;
import com.garletia.agent.services.monitoring.ApplicationMonitoringPublisherService;
import com.garletia.agent.services.monitoring.JMXPublisherService;

public class MonitoringModuleProvider extends BaseModuleProvider {
  @Override
  protected void configureModule(Binder binder) {
    bindService(binder, ApplicationMetricService.class, ApplicationMonitoringPublisherService.class);
    bindService(binder, MonitoringService.class, JMXPublisherService.class);
  }
}
