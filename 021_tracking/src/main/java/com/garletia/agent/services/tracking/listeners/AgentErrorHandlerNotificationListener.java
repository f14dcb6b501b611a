/*
 * Turns Mule error-handler notifications into AgentTrackingNotification objects for the tracked
 * application. The constructor passes its application, deployment service, handler map, size
 * limits and DataWeave flag straight to AgentTrackingListener. transformNotification copies the
 * notification's event name, action, timestamp and resource identifier, and fills the source flow,
 * event, message, correlation id and transaction id through helpers inherited from the base
 * listener. Any exception raised during that mapping is logged and rethrown unchanged.
 */
package com.garletia.agent.services.tracking.listeners;

import com.garletia.agent.domain.tracking.AgentTrackingNotification;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.tracking.TrackedApplication;

import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.notification.ErrorHandlerNotification;
import org.mule.runtime.api.notification.ErrorHandlerNotificationListener;
import org.mule.runtime.module.deployment.api.DeploymentService;

public class AgentErrorHandlerNotificationListener extends AgentTrackingListener<ErrorHandlerNotification>
    implements ErrorHandlerNotificationListener<ErrorHandlerNotification> {

  private static final Logger LOGGER = LogManager.getLogger(AgentErrorHandlerNotificationListener.class);

  public AgentErrorHandlerNotificationListener(TrackedApplication trackedApplication,
                                               DeploymentService deploymentService,
                                               Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers,
                                               long maxPayloadSize, long maxCollectionSize,
                                               boolean globalUseDataWeaveFormatForPojo) {
    super(trackedApplication, deploymentService, notificationHandlers, maxPayloadSize, maxCollectionSize,
          globalUseDataWeaveFormatForPojo);
  }

  @Override
  public AgentTrackingNotification transformNotification(ErrorHandlerNotification notification) {
    try {
      // The application name comes from the inherited trackedApplication, and the transaction id
      // is the event context id rather than the correlation id.
      return new AgentTrackingNotification.TrackingNotificationBuilder()
          .application(trackedApplication.getAppName())
          .notificationType(notification.getEventName())
          .action(notification.getActionName())
          .timestamp(notification.getTimestamp())
          .source(getSourceFlowName(notification))
          .resourceIdentifier(notification.getResourceIdentifier())
          .event(getEventForTrackingEvent(notification))
          .muleMessage(getMuleMessageForTrackingEvent(notification))
          .correlationId(getMuleEventCorrelationId(notification))
          .transactionId(getMuleEventContextId(notification))
          .build();
    } catch (Exception e) {
      // The warning carries only the root cause message, and the full exception is logged at debug
      // level below it.
      LOGGER
          .warn("Error processing the ErrorHandlerNotification: '{}'. Error: {}", notification,
                ExceptionUtils.getRootCauseMessage(e));
      LOGGER.debug(e);
      // Rethrowing means the caller sees the failure and no partly built notification is returned.
      throw e;
    }
  }

}
