package com.garletia.agent.exception;

/**
 * The runtime could not be restarted.
 */
public class RuntimeRestartException extends Exception {

  public RuntimeRestartException(Throwable cause) {
    super(cause);
  }
}
