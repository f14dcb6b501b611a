/* Stand-in for the integration runtime's implementation (a small host that loads the agent); not the real runtime. */
package com.garletia.mule.runtime.standin;

import java.util.List;

import org.mule.runtime.core.api.event.EventContextService;

/**
 * The events in flight in one application. Flows of this stand-in never process events, so there
 * is never an active flow stack.
 */
public class StandInEventContextService implements EventContextService {

  @Override
  public List<FlowStackEntry> getCurrentlyActiveFlowStacks() {
    return List.of();
  }
}
