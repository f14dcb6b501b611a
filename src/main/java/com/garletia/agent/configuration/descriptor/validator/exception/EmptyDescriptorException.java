/*
 * Signals a descriptor with no content; as an IOException, callers must catch or declare it.
 */
package com.garletia.agent.configuration.descriptor.validator.exception;

import java.io.IOException;

public class EmptyDescriptorException extends IOException {

  public EmptyDescriptorException() {
    super("The descriptor is empty.");
  }
}
