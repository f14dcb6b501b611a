package com.garletia.agent.exception;

/**
 * Base of the agent's checked exceptions.
 */
public class AgentException extends Exception {

  public AgentException(String message) {
    super(message);
  }

  public AgentException(String message, Throwable cause) {
    super(message, cause);
  }
}
