/* Stand-in for the integration runtime's implementation (a small host that loads the agent); not the real runtime. */
package com.garletia.mule.runtime.standin;

import org.mule.runtime.module.tooling.api.ToolingService;

/** The runtime's design-time tooling: nothing is offered here. */
public class StandInToolingService implements ToolingService {
}
