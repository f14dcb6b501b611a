/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.core.api.context.notification;

import org.mule.runtime.api.notification.NotificationListener;

/** Receives the lifecycle notifications of an application's context. */
public interface MuleContextNotificationListener<T extends MuleContextNotification> extends NotificationListener<T> {
}
