package com.garletia.agent.services.scheduling;

/**
 * The schedulers of the applications' flows.
 */
public interface AgentSchedulingService {

  /**
   * Applies to the flow's scheduler the configuration kept for it in the application's descriptor.
   */
  void applySchedulerConfigurationsManagedInApplicationDescriptor(String applicationName, String flowName);

  /**
   * Runs the flow's scheduler source once, now.
   */
  void triggerScheduler(String applicationName, String flowName);
}
