package com.garletia.agent.domain.administration;

/**
 * Kind of runtime the agent runs in.
 */
public enum ServerType {
  MULE, GATEWAY
}
