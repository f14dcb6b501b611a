/*
 * Holds a flow's name with two states, the one it has now and the one it starts in; setters change
 * each field in place, and it is Serializable so it can travel inside a FlowStatusNotification.
 */
package com.garletia.agent.domain.flows;

import java.io.Serializable;

/**
 * A flow of an application with its current and its initial status.
 */
public class Flow implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
  private FlowStatus status;
  /**
   * Kept apart from status, so changing the current state with setStatus leaves the initial state
   * as it was.
   */
  private FlowStatus defaultStatus;

  /**
   * Leaves every field null until the setters fill it.
   */
  public Flow() {
  }

  public Flow(String name, FlowStatus status, FlowStatus defaultStatus) {
    this.name = name;
    this.status = status;
    this.defaultStatus = defaultStatus;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public FlowStatus getStatus() {
    return status;
  }

  public void setStatus(FlowStatus status) {
    this.status = status;
  }

  public FlowStatus getDefaultStatus() {
    return defaultStatus;
  }

  public void setDefaultStatus(FlowStatus defaultStatus) {
    this.defaultStatus = defaultStatus;
  }
}
