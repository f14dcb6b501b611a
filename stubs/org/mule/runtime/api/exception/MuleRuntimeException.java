/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.api.exception;

/** Unchecked failure raised by the runtime. */
public class MuleRuntimeException extends RuntimeException {

  public MuleRuntimeException(String message) {
    super(message);
  }

  public MuleRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
