/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.core.api.lifecycle;

/** The current lifecycle phase of a component. */
public interface LifecycleState {

  boolean isStarted();

  boolean isStopped();
}
