package com.garletia.agent.exception;

/**
 * The agent's certificate could not be renewed.
 */
public class AgentCertificateException extends Exception {

  public AgentCertificateException(Throwable cause) {
    super(cause);
  }
}
