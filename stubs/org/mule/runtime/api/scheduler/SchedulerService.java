/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.api.scheduler;

import org.mule.runtime.api.service.Service;

/** The runtime's thread pools. */
public interface SchedulerService extends Service {

  /**
   * A scheduler of its own, shaped by {@code config}, holding at most {@code queueSize} waiting tasks.
   */
  Scheduler customScheduler(SchedulerConfig config, int queueSize);
}
