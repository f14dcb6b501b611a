/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.api.notification;

/** A flow of an artifact was started or stopped. */
public class FlowConstructNotification implements Notification {

  public static final int FLOW_CONSTRUCT_STARTED = 1101;
  public static final int FLOW_CONSTRUCT_STOPPED = 1102;

  private final String flowName;
  private final int action;

  public FlowConstructNotification(String flowName, int action) {
    this.flowName = flowName;
    this.action = action;
  }

  /** The name of the flow. */
  public String getResourceIdentifier() {
    return flowName;
  }

  public int getAction() {
    return action;
  }

  @Override
  public String toString() {
    return "FlowConstructNotification{" + flowName + ", " + (action == FLOW_CONSTRUCT_STARTED ? "started" : "stopped") + "}";
  }
}
