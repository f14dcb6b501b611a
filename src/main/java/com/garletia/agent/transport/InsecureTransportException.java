package com.garletia.agent.transport;

/**
 * A message was refused because the transport's connection is not secure.
 */
public class InsecureTransportException extends Exception {

  public InsecureTransportException(String message) {
    super(message);
  }
}
