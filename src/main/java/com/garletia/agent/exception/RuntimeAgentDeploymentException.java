package com.garletia.agent.exception;

/**
 * A deployment failure raised where no checked exception can be thrown (deployment listeners).
 */
public class RuntimeAgentDeploymentException extends RuntimeException {

  public RuntimeAgentDeploymentException(String message, Throwable cause) {
    super(message, cause);
  }
}
