/*
 * Turns Mule message-processor notifications into agent tracking notifications. The notification's
 * source supplies the flow construct, the MuleMessage and the event id, while getProcessor
 * identifies the processor involved. transformNotification records the processor's simple class
 * name as the source, attaches that class's annotations, and takes the processor path directly
 * from the notification. The ids from the inherited createMessageInfo are added alongside these.
 * Errors are logged and rethrown.
 */
package com.garletia.agent.services.tracking.listeners;

import com.garletia.agent.domain.tracking.AgentTrackingNotification;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.tracking.MuleMessageInfo;
import com.garletia.agent.services.tracking.TrackedApplication;

import java.util.Arrays;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleMessage;
import org.mule.api.context.notification.MessageProcessorNotificationListener;
import org.mule.context.notification.MessageProcessorNotification;

public class AgentMessageProcessorNotificationListener extends AgentTrackingListener<MessageProcessorNotification>
    implements MessageProcessorNotificationListener<MessageProcessorNotification>
{

    private final static Logger LOGGER = LogManager.getLogger(AgentMessageProcessorNotificationListener.class);

    public AgentMessageProcessorNotificationListener(TrackedApplication trackedApplication,
                                                     Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers)
    {
        super(trackedApplication, notificationHandlers);
    }

    @Override
    public String getSourceFlowName(MessageProcessorNotification notification)
    {
        // The flow name comes from the source's flow construct; no cast is needed because the
        // source type already exposes it.
        return notification.getSource().getFlowConstruct().getName();
    }

    @Override
    protected MuleMessage getMuleMessage(MessageProcessorNotification notification)
    {
        // The message is taken from the notification's source.
        return notification.getSource().getMessage();
    }

    @Override
    public AgentTrackingNotification transformNotification(MessageProcessorNotification notification)
    {
        try
        {
            MuleMessageInfo muleMessageInfo = createMessageInfo(notification);

            // The processor class is read twice, for the simple name in source and for
            // Class.getAnnotations, which returns only runtime-retained annotations, including
            // inherited ones. Arrays.asList wraps them in a fixed-size list. The path is taken
            // straight from getProcessorPath.
            return new AgentTrackingNotification.TrackingNotificationBuilder().application(this.trackedApplication.getAppName())
                .notificationType(MessageProcessorNotification.EVENT_NAME)
                .action(notification.getActionName())
                .timestamp(notification.getTimestamp())
                .source(notification.getProcessor().getClass().getSimpleName())
                .resourceIdentifier(notification.getResourceIdentifier())
                .muleMessage(muleMessageInfo.getMuleMessage())
                .muleMessageId(muleMessageInfo.getMuleMessageId())
                .rootMuleMessageId(muleMessageInfo.getRootMuleMessageId())
                .correlationId(muleMessageInfo.getCorrelationId())
                .muleEventId(notification.getSource().getId())
                .annotations(Arrays.asList(notification.getProcessor().getClass().getAnnotations()))
                .path(notification.getProcessorPath())
                .build();
        }
        catch (Throwable t)
        {
            // With one placeholder, the trailing Throwable is logged as the exception rather than
            // formatted into the message.
            LOGGER.warn("Error processing the MessageProcessorNotification: '{}'.", notification, t);
            // Rethrown so the caller still sees the failure.
            throw t;
        }
    }

}
