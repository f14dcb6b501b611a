package com.garletia.agent.exception;

/**
 * Another deployment operation holds the runtime's deployment lock.
 */
public class ConcurrentDeploymentException extends AgentDeploymentException {

  public ConcurrentDeploymentException(String message) {
    super(message);
  }
}
