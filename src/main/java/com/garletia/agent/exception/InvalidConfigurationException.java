package com.garletia.agent.exception;

/**
 * A configuration that does not fit the component it is meant for.
 */
public class InvalidConfigurationException extends AgentException {

  public InvalidConfigurationException(String message) {
    super(message);
  }
}
