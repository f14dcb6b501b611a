/*
 * Marker interface narrowing Mule's NotificationListener to a given Notification subtype, adding
 * no methods.
 */
package com.garletia.agent.services.application.listeners;

import org.mule.runtime.api.notification.Notification;
import org.mule.runtime.api.notification.NotificationListener;

public interface ContextNotificationListener<T extends Notification> extends NotificationListener<T> {
}
