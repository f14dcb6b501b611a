/*
 * Checked failure of InternalMessageHandler.enable, with an optional underlying cause.
 */
package com.garletia.agent.exception;

public class AgentEnableOperationException extends AgentException {

  public AgentEnableOperationException(String message) {
    super(message);
  }

  public AgentEnableOperationException(String message, Throwable cause) {
    super(message, cause);
  }
}
