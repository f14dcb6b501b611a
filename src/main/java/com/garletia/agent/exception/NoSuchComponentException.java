package com.garletia.agent.exception;

/**
 * No agent component is known under the given name.
 */
public class NoSuchComponentException extends AgentException {

  public NoSuchComponentException(String message) {
    super(message);
  }
}
