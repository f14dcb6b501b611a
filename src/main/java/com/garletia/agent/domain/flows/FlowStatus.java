package com.garletia.agent.domain.flows;

/**
 * State of a flow; the names match the runtime's initial states, upper-cased.
 */
public enum FlowStatus {
  STARTED, STOPPED
}
