/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.core.api.construct;

import org.mule.runtime.core.api.management.stats.FlowConstructStatistics;

public interface FlowConstruct {

  String getName();

  FlowConstructStatistics getStatistics();
}
