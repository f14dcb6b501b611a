/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.core.api.event;

import java.util.List;

/** Tells which events are being processed by the flows of an application. */
public interface EventContextService {

  /** One entry per event in flight. */
  List<FlowStackEntry> getCurrentlyActiveFlowStacks();

  /** An event in flight and the flows it is passing through. */
  interface FlowStackEntry {
  }
}
