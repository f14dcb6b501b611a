/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.core.api.context.notification;

import org.mule.runtime.api.notification.Notification;
import org.mule.runtime.core.api.MuleContext;

/** An application's context changed its lifecycle phase. */
public class MuleContextNotification implements Notification {

  public static final int CONTEXT_INITIALISED = 102;
  public static final int CONTEXT_STARTED = 104;
  public static final int CONTEXT_STOPPED = 106;
  public static final int CONTEXT_DISPOSED = 108;

  private final MuleContext muleContext;
  private final int action;
  private final String domain;

  public MuleContextNotification(MuleContext muleContext, int action, String domain) {
    this.muleContext = muleContext;
    this.action = action;
    this.domain = domain;
  }

  public MuleContext getMuleContext() {
    return muleContext;
  }

  public int getAction() {
    return action;
  }

  public String getActionName() {
    switch (action) {
      case CONTEXT_INITIALISED:
        return "context initialised";
      case CONTEXT_STARTED:
        return "context started";
      case CONTEXT_STOPPED:
        return "context stopped";
      case CONTEXT_DISPOSED:
        return "context disposed";
      default:
        return "action " + action;
    }
  }

  /** The name of the domain the application belongs to. */
  public String getDomain() {
    return domain;
  }

  @Override
  public String toString() {
    return "MuleContextNotification{" + (muleContext == null ? null : muleContext.getId()) + ", " + getActionName() + "}";
  }
}
