/*
 * Mutable holder pairing a flow name with its FlowStatus. Both fields stay null until their
 * setters are called.
 */
package com.garletia.agent.services.application;

import com.garletia.agent.domain.flows.FlowStatus;

public class FlowConfiguration {

  private String flowName;

  private FlowStatus flowStatus;

  public String getFlowName() {
    return flowName;
  }

  public void setFlowName(String flowName) {
    this.flowName = flowName;
  }

  public FlowStatus getFlowStatus() {
    return flowStatus;
  }

  public void setFlowStatus(FlowStatus flowStatus) {
    this.flowStatus = flowStatus;
  }

}
