package com.garletia.agent.domain.monitoring;

/**
 * A configured JMX bean attribute cannot be read, so it is not published.
 */
public class JMXBeanNotAvailableException extends RuntimeException {

  public JMXBeanNotAvailableException(String message) {
    super(message);
  }
}
