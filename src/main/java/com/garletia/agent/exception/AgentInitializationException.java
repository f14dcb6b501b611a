/*
 * Checked AgentException holding a message and, in the second constructor, its cause.
 */
package com.garletia.agent.exception;

public class AgentInitializationException extends AgentException {

  public AgentInitializationException(String message) {
    super(message);
  }

  public AgentInitializationException(String message, Throwable cause) {
    super(message, cause);
  }
}
