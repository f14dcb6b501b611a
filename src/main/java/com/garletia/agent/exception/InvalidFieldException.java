package com.garletia.agent.exception;

/**
 * A field that the requested configuration operation does not apply to.
 */
public class InvalidFieldException extends Exception {

  public InvalidFieldException() {
    super();
  }
}
