/*
 * Checked AgentException holding a message and, optionally, the underlying cause.
 */
package com.garletia.agent.exception;

public class AgentStopException extends AgentException {

  public AgentStopException(String message) {
    super(message);
  }

  public AgentStopException(String message, Throwable cause) {
    super(message, cause);
  }
}
