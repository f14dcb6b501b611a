package com.garletia.agent.domain.flows;

import java.io.Serializable;

/**
 * Tells the internal handlers that a flow of an application changed its status.
 */
public class FlowStatusNotification implements Serializable {

  private static final long serialVersionUID = 1L;

  private String applicationName;
  private Flow flow;

  public FlowStatusNotification(String applicationName, Flow flow) {
    this.applicationName = applicationName;
    this.flow = flow;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public Flow getFlow() {
    return flow;
  }
}
