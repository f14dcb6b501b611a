package com.garletia.agent.exception;

/**
 * The runtime could not be stopped.
 */
public class RuntimeShutdownException extends Exception {

  public RuntimeShutdownException(Throwable cause) {
    super(cause);
  }
}
