/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.api.notification;

/** Receives flow start/stop notifications. */
public interface FlowConstructNotificationListener<T extends FlowConstructNotification> extends NotificationListener<T> {
}
