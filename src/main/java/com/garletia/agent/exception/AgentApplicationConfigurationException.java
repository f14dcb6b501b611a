package com.garletia.agent.exception;

/**
 * An application or flow of the runtime that cannot be configured as requested.
 */
public class AgentApplicationConfigurationException extends RuntimeException {

  public AgentApplicationConfigurationException(String message) {
    super(message);
  }
}
