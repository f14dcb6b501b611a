/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.api.scheduler;

import java.util.concurrent.ScheduledExecutorService;

/** An executor handed out by the {@link SchedulerService}: tasks run on its own named threads. */
public interface Scheduler extends ScheduledExecutorService {
}
