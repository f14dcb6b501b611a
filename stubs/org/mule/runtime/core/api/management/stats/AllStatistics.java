/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.core.api.management.stats;

/** The statistics of one application, registered as "_muleStatistics" in its registry. */
public class AllStatistics {

  private final FlowConstructStatistics applicationStatistics = new FlowConstructStatistics();
  private volatile boolean enabled;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public FlowConstructStatistics getApplicationStatistics() {
    return applicationStatistics;
  }
}
