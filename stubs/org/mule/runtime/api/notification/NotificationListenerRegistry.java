/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.api.notification;

/** Where listeners register for the notifications of one artifact. */
public interface NotificationListenerRegistry {

  <N extends Notification> void registerListener(NotificationListener<N> listener);
}
