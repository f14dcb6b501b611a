/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.core.api.construct;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.lifecycle.LifecycleState;

/** A flow of a deployed application. */
public interface Flow extends FlowConstruct, Startable, Stoppable {

  /** "started" or "stopped": the state the flow takes when its application starts. */
  String getInitialState();

  LifecycleState getLifecycleState();

  MuleContext getMuleContext();

  @Override
  void start() throws MuleException;

  @Override
  void stop() throws MuleException;
}
