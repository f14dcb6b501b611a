package com.garletia.agent.exception;

/**
 * A component's configuration could not be changed.
 */
public class ComponentOperationException extends AgentException {

  public ComponentOperationException(String message, Throwable cause) {
    super(message, cause);
  }
}
