/*
 * Checked AgentException holding a message and, optionally, the underlying cause.
 */
package com.garletia.agent.exception;

public class AgentStartException extends AgentException {

  public AgentStartException(String message) {
    super(message);
  }

  public AgentStartException(String message, Throwable cause) {
    super(message, cause);
  }
}
