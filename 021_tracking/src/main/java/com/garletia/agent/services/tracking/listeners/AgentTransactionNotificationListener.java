/*
 * Adapts Mule transaction notifications to the tracking pipeline of AgentTrackingListener. The
 * notification's source is treated as a MuleEvent to get the flow name, the message and the event
 * id. The result records the transaction id as its source, together with the action, timestamp,
 * resource identifier and message details.
 */
package com.garletia.agent.services.tracking.listeners;

import com.garletia.agent.domain.tracking.AgentTrackingNotification;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.tracking.MuleMessageInfo;
import com.garletia.agent.services.tracking.TrackedApplication;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.context.notification.TransactionNotificationListener;
import org.mule.context.notification.TransactionNotification;

public class AgentTransactionNotificationListener
  extends AgentTrackingListener<TransactionNotification>
  implements TransactionNotificationListener<TransactionNotification>
{
  private static final Logger LOGGER = LogManager.getLogger(AgentTransactionNotificationListener.class);
  
  public AgentTransactionNotificationListener(TrackedApplication trackedApplication, Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers)
  {
    super(trackedApplication, notificationHandlers);
  }
  
  public String getSourceFlowName(TransactionNotification notification)
  {
    // Assumes the notification source is a MuleEvent; any other source fails here with
    // ClassCastException, before any filtering happens.
    return ((MuleEvent)notification.getSource()).getFlowConstruct().getName();
  }
  
  protected MuleMessage getMuleMessage(TransactionNotification notification)
  {
    return ((MuleEvent)notification.getSource()).getMessage();
  }
  
  public AgentTrackingNotification transformNotification(TransactionNotification notification)
  {
    try
    {
      MuleMessageInfo muleMessageInfo = createMessageInfo(notification);
      // Message details come from createMessageInfo, so payload exclusion and forced inclusion
      // follow the flow and application flags, and the details stay empty when the event has no
      // message.
      AgentTrackingNotification trackingNotification = new AgentTrackingNotification.TrackingNotificationBuilder().application(this.trackedApplication.getAppName()).notificationType(TransactionNotification.EVENT_NAME).action(notification.getActionName()).timestamp(notification.getTimestamp()).source(notification.getTransactionStringId()).resourceIdentifier(notification.getResourceIdentifier()).muleMessage(muleMessageInfo.getMuleMessage()).muleMessageId(muleMessageInfo.getMuleMessageId()).rootMuleMessageId(muleMessageInfo.getRootMuleMessageId()).correlationId(muleMessageInfo.getCorrelationId()).muleEventId(((MuleEvent)notification.getSource()).getId()).build();
      return trackingNotification;
    }
    catch (Throwable t)
    {
      // Any failure while building is logged together with the notification and rethrown
      // unchanged, so the caller in onNotification still sees it.
      LOGGER.warn("Error processing the TransactionNotification: '{}'.", new Object[] { notification, t });
      throw t;
    }
  }
}
