/* Stand-in for the integration runtime's implementation (a small host that loads the agent); not the real runtime. */
package com.garletia.mule.runtime.standin;

import static org.mule.runtime.api.notification.FlowConstructNotification.FLOW_CONSTRUCT_STARTED;
import static org.mule.runtime.api.notification.FlowConstructNotification.FLOW_CONSTRUCT_STOPPED;

import org.mule.runtime.core.api.management.stats.FlowConstructStatistics;
import org.mule.runtime.api.notification.FlowConstructNotification;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.core.api.lifecycle.LifecycleState;

/**
 * A flow read from an application's configuration. Starting and stopping change its state and
 * send a {@link FlowConstructNotification} to the application's listeners.
 */
public class StandInFlow implements Flow {

  private final String name;
  private final String initialState;
  private final StandInApplication application;
  private volatile boolean started;
  private final FlowConstructStatistics statistics = new FlowConstructStatistics();

  private final LifecycleState lifecycleState = new LifecycleState() {

    @Override
    public boolean isStarted() {
      return started;
    }

    @Override
    public boolean isStopped() {
      return !started;
    }

    @Override
    public String toString() {
      return started ? "started" : "stopped";
    }
  };

  StandInFlow(String name, String initialState, StandInApplication application) {
    this.name = name;
    this.initialState = initialState;
    this.application = application;
  }

  @Override
  public FlowConstructStatistics getStatistics() {
    return statistics;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getInitialState() {
    return initialState;
  }

  /** A live view: it follows later starts and stops. */
  @Override
  public LifecycleState getLifecycleState() {
    return lifecycleState;
  }

  @Override
  public MuleContext getMuleContext() {
    return application.getMuleContext();
  }

  /** Does nothing if the flow is already started. */
  @Override
  public void start() {
    synchronized (this) {
      if (started) {
        return;
      }
      started = true;
    }
    application.fireNotification(new FlowConstructNotification(name, FLOW_CONSTRUCT_STARTED));
  }

  /** Does nothing if the flow is already stopped. */
  @Override
  public void stop() {
    synchronized (this) {
      if (!started) {
        return;
      }
      started = false;
    }
    application.fireNotification(new FlowConstructNotification(name, FLOW_CONSTRUCT_STOPPED));
  }

  @Override
  public String toString() {
    return "Flow{" + name + ", " + lifecycleState + "}";
  }
}
