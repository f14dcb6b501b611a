/* Stand-in for the integration runtime's implementation (a small host that loads the agent); not the real runtime. */
package com.garletia.mule.runtime.standin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.notification.Notification;
import org.mule.runtime.api.notification.NotificationListener;
import org.mule.runtime.api.notification.NotificationListenerRegistry;

/**
 * The notification listeners of one application. A notification goes, on the calling thread, to
 * each listener whose {@code onNotification} parameter type accepts it.
 */
public class StandInNotificationListenerRegistry implements NotificationListenerRegistry {

  private static final Logger LOGGER = LogManager.getLogger(StandInNotificationListenerRegistry.class);

  private final List<NotificationListener<?>> listeners = new CopyOnWriteArrayList<>();

  @Override
  public <N extends Notification> void registerListener(NotificationListener<N> listener) {
    listeners.add(listener);
  }

  public List<NotificationListener<?>> getListeners() {
    return List.copyOf(listeners);
  }

  /** Delivers the notification; a failing listener is logged and the others still run. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void fireNotification(Notification notification) {
    for (NotificationListener listener : listeners) {
      if (accepts(listener, notification)) {
        try {
          listener.onNotification(notification);
        } catch (RuntimeException e) {
          LOGGER.warn("Notification listener {} failed on {}", listener, notification, e);
        }
      }
    }
  }

  private static boolean accepts(NotificationListener<?> listener, Notification notification) {
    for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
      for (Method method : type.getDeclaredMethods()) {
        if (method.getName().equals("onNotification") && method.getParameterCount() == 1 && !method.isBridge()
            && method.getParameterTypes()[0].isInstance(notification)) {
          return true;
        }
      }
    }
    return false;
  }
}
