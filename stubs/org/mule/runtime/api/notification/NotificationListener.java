/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.api.notification;

/** Receives the notifications of type {@code T} of the artifact it is registered with. */
public interface NotificationListener<T extends Notification> {

  void onNotification(T notification);
}
