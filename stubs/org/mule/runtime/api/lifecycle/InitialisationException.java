/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

public class InitialisationException extends MuleException {

  private final transient Initialisable component;

  public InitialisationException(Throwable cause, Initialisable component) {
    super(cause == null ? null : cause.getMessage(), cause);
    this.component = component;
  }

  public Initialisable getComponent() {
    return component;
  }
}
