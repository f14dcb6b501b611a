package com.garletia.agent.exception;

/**
 * An application artifact that did not pass validation before its deployment.
 */
public class ApplicationValidationException extends AgentException {

  public ApplicationValidationException(String message) {
    super(message);
  }
}
