/*
 * Implemented by components that must be handed the runtime's scheduler service.
 */
package com.garletia.agent.services.injector;

import org.mule.runtime.api.scheduler.SchedulerService;

public interface SchedulerServiceAware {

  void setSchedulerService(SchedulerService schedulerService);
}
