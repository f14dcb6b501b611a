package com.garletia.agent.configuration.descriptor.validator.exception;

/**
 * A descriptor that would be written, or was read, does not pass its validators.
 */
public class DescriptorValidationException extends RuntimeException {

  public DescriptorValidationException(String message, Throwable cause) {
    super(message, cause);
  }
}
