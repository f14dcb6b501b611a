/*
 * Turns custom event notifications into agent tracking notifications. The notification's source
 * supplies the flow construct, the MuleMessage and the event id, and getProcessor names the
 * processor that raised it. transformNotification resolves that processor's path when the flow
 * construct can do so. It copies the transaction id, the metadata and the custom name alongside
 * the usual action, timestamp and message ids from createMessageInfo. Errors are logged and
 * rethrown.
 */
package com.garletia.agent.services.tracking.listeners;

import com.garletia.agent.domain.tracking.AgentTrackingNotification;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.tracking.MuleMessageInfo;
import com.garletia.agent.services.tracking.TrackedApplication;
import com.garletia.mule.tracking.event.EventNotification;
import com.garletia.mule.tracking.event.EventNotificationListener;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.construct.MessageProcessorPathResolver;

public class AgentEventNotificationListener extends AgentTrackingListener<EventNotification>
    implements EventNotificationListener<EventNotification>
{

    private final static Logger LOGGER = LogManager.getLogger(AgentEventNotificationListener.class);

    public AgentEventNotificationListener(TrackedApplication trackedApplication,
                                          Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers)
    {
        super(trackedApplication, notificationHandlers);
    }

    @Override
    public String getSourceFlowName(EventNotification notification)
    {
        // Reads the flow name through the source's flow construct; the same construct is used for
        // the path lookup in transformNotification.
        return notification.getSource().getFlowConstruct().getName();
    }

    @Override
    protected MuleMessage getMuleMessage(EventNotification notification)
    {
        // The message comes from the source, not from the notification directly.
        return notification.getSource().getMessage();
    }

    @Override
    public AgentTrackingNotification transformNotification(EventNotification notification)
    {
        try
        {
            MuleMessageInfo muleMessageInfo = createMessageInfo(notification);
            // The flow construct is read once so the instanceof test and the path lookup use the
            // same object.
            FlowConstruct fc = notification.getSource().getFlowConstruct();
            // Only a flow construct that implements MessageProcessorPathResolver can report a
            // processor path; for any other construct the path stays null and the built record
            // carries no path.
            String processorPath = fc instanceof MessageProcessorPathResolver
                ? ((MessageProcessorPathResolver) fc).getProcessorPath(notification.getProcessor()) : null;

            // Unlike the other listeners, resourceIdentifier is set to the flow name rather than
            // to the notification's resource identifier. The source is the processor's simple
            // class name, and custom properties and name come from getMetaDatas and getName.
            return new AgentTrackingNotification.TrackingNotificationBuilder().application(this.trackedApplication.getAppName())
                .notificationType(EventNotification.EVENT_NAME)
                .action(notification.getActionName())
                .timestamp(notification.getTimestamp())
                .source(notification.getProcessor().getClass().getSimpleName())
                .resourceIdentifier(notification.getSource().getFlowConstruct().getName())
                .path(processorPath)
                .muleMessage(muleMessageInfo.getMuleMessage())
                .muleMessageId(muleMessageInfo.getMuleMessageId())
                .rootMuleMessageId(muleMessageInfo.getRootMuleMessageId())
                .correlationId(muleMessageInfo.getCorrelationId())
                .transactionId(notification.getTransactionId())
                .muleEventId(notification.getSource().getId())
                .customEventProperties(notification.getMetaDatas())
                .customEventName(notification.getName())
                .build();
        }
        catch (Throwable t)
        {
            // The trailing Throwable is logged as the exception with its stack trace.
            LOGGER.warn("Error processing the EventNotification: '{}'.", notification, t);
            // Rethrown after logging so the failure still reaches the caller.
            throw t;
        }
    }

}
