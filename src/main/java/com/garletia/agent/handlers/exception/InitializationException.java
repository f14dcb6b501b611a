/*
 * Thrown by InitializableInternalMessageHandler.initialize; extends Exception directly, not
 * AgentException.
 */
package com.garletia.agent.handlers.exception;

public class InitializationException extends Exception {

  public InitializationException(String message) {
    super(message);
  }
}
