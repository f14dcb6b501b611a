package com.garletia.agent.exception;

/**
 * A deployment, redeployment or undeployment that could not be done.
 */
public class AgentDeploymentException extends AgentException {

  public AgentDeploymentException(String message) {
    super(message);
  }

  public AgentDeploymentException(String message, Throwable cause) {
    super(message, cause);
  }
}
