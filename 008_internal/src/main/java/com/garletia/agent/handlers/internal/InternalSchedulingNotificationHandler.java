package com.garletia.agent.handlers.internal;

import com.garletia.agent.buffer.BufferedHandler;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.domain.scheduler.SchedulerNotification;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.transport.AgentTransport;
import com.garletia.agent.transport.InsecureTransportException;
import com.garletia.agent.transport.Request;
import com.garletia.agent.transport.Response;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * A {@link MessageHandler} that uses a builtin {@link AgentTransport} which sends the {@link com.garletia.agent.domain.scheduler.SchedulerNotification} to platform.
 * </p>
 */
@Named("scheduling.notification.internal.message.handler")
@Singleton
public class InternalSchedulingNotificationHandler extends BufferedHandler<SchedulerNotification> {

  /**
   * Logs per item and per transport; a failure never stops the remaining sends.
   */
  private static final Logger LOGGER = LogManager.getLogger(InternalSchedulingNotificationHandler.class);
  /**
   * Resource template; {appName} is filled per notification from its application name.
   */
  private static final String SCHEDULING_NOTIFICATIONS = "applications/{appName}/schedulers";
    
  @Inject
  private List<AgentTransport<Request, Response>> transports;

  @Configurable(value = "true")
  protected boolean enabled;

  @Override
  public void enable(boolean enable) throws AgentEnableOperationException {
    this.enabled = enable;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Sends each notification to every injected transport and always reports success, even when
   * every send failed, so the buffer never retries.
   */
  @Override
  public boolean flush(Collection<SchedulerNotification> schedulerNotifications) {
    for (SchedulerNotification schedulerNotification : schedulerNotifications) {
      try {
        sendNotification(schedulerNotification);
      } catch (UnsupportedEncodingException e) {
        LOGGER.warn("Could not send message to \"{}\" for application {} due an issue when encoding the path params : {}",
                    SCHEDULING_NOTIFICATIONS, schedulerNotification.getApplicationName(), ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
      }
    }
    return true;
  }

  /**
   * One request is built and reused for every transport; an empty transport list sends nothing.
   */
  private void sendNotification(SchedulerNotification notification) throws UnsupportedEncodingException {
    Request request = buildRequest(notification);
    for (AgentTransport<Request, Response> transport : transports) {
      // Each transport is tried on its own, so one failure does not keep the others from receiving
      // the request.
      try {
        transport.send(request);
      } catch (InsecureTransportException e) {
        LOGGER.warn("Could not send message to external system via {} : the channel is insecure {}", transport.getClass().getSimpleName(), ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
      } catch (Exception e) {
        LOGGER.warn("Could not send message to external system via {} : {}", transport.getClass().getSimpleName(), ExceptionUtils.getRootCauseMessage(e));
        LOGGER.debug(e);
      }
    }
  }

  /**
   * Determine whether the {@link SchedulerNotification} message can be queued or not.
   * @param message is the {@link SchedulerNotification} message to decide whether we can take of.
   * @return true if this message can be queued and sent.
   */
  @Override
  protected boolean canHandle(SchedulerNotification message) {
    // Messages are only queued while the handler is enabled; disabling it stops new messages from
    // being queued.
    return isEnabled();
  }

  /**
   * Create a request that will dumps a {@link SchedulerNotification} to the correct resource in platform. The
   * body of the request is a {@link SchedulerNotification} and the method is PUT
   *
   * @param notification to get the body of the message
   * @return the equivalent {@link Request}
   */
  private Request buildRequest(SchedulerNotification notification) throws UnsupportedEncodingException {
    Request request = new Request();
    request.setMethod("PUT");
    request.setResource(SCHEDULING_NOTIFICATIONS);
    request.setBody(notification);

    Map<String, String> params = new HashMap<>();

    // The application name becomes a path segment, e.g. "app1" gives
    // "applications/app1/schedulers".
    params.put("appName", notification.getApplicationName());
    request.resolveResourceTemplate(params);

    return request;
  }

}
