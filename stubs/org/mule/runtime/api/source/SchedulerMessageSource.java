/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.api.source;

import org.mule.runtime.api.component.location.ComponentLocation;

/** The scheduler that is the source of a flow. */
public interface SchedulerMessageSource {

  /** Runs the flow once, now. */
  void trigger();

  ComponentLocation getLocation();
}
