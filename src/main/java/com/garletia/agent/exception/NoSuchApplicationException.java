package com.garletia.agent.exception;

/**
 * No application is deployed under the given name.
 */
public class NoSuchApplicationException extends AgentException {

  public NoSuchApplicationException(String message) {
    super(message);
  }
}
