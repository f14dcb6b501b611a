/*
 * Sends buffered tracking notifications to the platform. When the inherited buffering flushes a
 * batch, each notification is wrapped in a PUT request to the fixed tracking resource and handed
 * to every injected transport in turn. Send failures are logged per transport and never stop the
 * batch, and flush reports success regardless. canHandle answers from the inherited enabled flag
 * alone.
 */
package com.garletia.agent.handlers.internal;

import com.garletia.agent.buffer.BufferedHandler;
import com.garletia.agent.domain.tracking.AgentTrackingNotification;
import com.garletia.agent.transport.AgentTransport;
import com.garletia.agent.transport.InsecureTransportException;
import com.garletia.agent.transport.Request;
import com.garletia.agent.transport.Response;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * A {@link MessageHandler} that uses a builtin {@link AgentTransport} which sends the
 * {@link com.garletia.agent.domain.tracking.AgentTrackingNotification} to platform.
 * </p>
 */
@Named("tracking.notification.internal.message.handler")
@Singleton
public class InternalTrackingNotificationHandler extends BufferedHandler<AgentTrackingNotification> {

  private static final String TRACKING_NOTIFICATIONS = "tracking";
  private static final Logger LOGGER = LogManager.getLogger(InternalTrackingNotificationHandler.class);

  @Inject
  private List<AgentTransport<Request, Response>> transports;

  @Override
  public boolean flush(Collection<AgentTrackingNotification> trackingNotifications) {
    for (AgentTrackingNotification trackingNotification : trackingNotifications) {
      // The request is built once per notification, and the same instance goes to every transport.
      Request request = new Request();
      request.setMethod("PUT");
      request.setResource(TRACKING_NOTIFICATIONS);
      request.setBody(trackingNotification);
      for (AgentTransport<Request, Response> transport : transports) {

        // Each send is caught on its own, so a failing transport skips neither the remaining
        // transports nor the remaining notifications.
        try {
          transport.send(request);
        } catch (InsecureTransportException e) {
          LOGGER.warn(
                      "Could not send tracking notification to external system via" + transport.getClass().getSimpleName()
                          + ": the channel is insecure " + e.getMessage());
        } catch (Exception e) {
          LOGGER.warn(
                      "Could not send tracking notification to external system via " + transport.getClass().getSimpleName()
                          + ": "
                          + e.getMessage());
        }
      }
    }
    // Returns true even when every send failed; failures show up only in the warning logs.
    return true;
  }

  @Override
  protected boolean canHandle(AgentTrackingNotification message) {
    return isEnabled();
  }
}
