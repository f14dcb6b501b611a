/*
 * Checked AgentException that carries only a message, never a cause.
 */
package com.garletia.agent.exception;

public class MasterPasswordNotFoundException extends AgentException {

  public MasterPasswordNotFoundException(String message) {
    super(message);
  }
}
