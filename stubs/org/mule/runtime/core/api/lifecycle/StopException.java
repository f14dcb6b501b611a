/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.core.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.api.lifecycle.Stoppable;

public class StopException extends MuleException {

  private final transient Stoppable component;

  public StopException(I18nMessage message, Throwable cause, Stoppable component) {
    super(message == null ? null : message.getMessage(), cause);
    this.component = component;
  }

  public Stoppable getComponent() {
    return component;
  }
}
