/*
 * Turns Mule component-message notifications into agent tracking notifications. Here the
 * notification's source is the MuleMessage itself, and the flow name is read straight from the
 * notification's flow construct rather than through an event. transformNotification adds the ids
 * from the inherited createMessageInfo and describes the invoked component by its class. The
 * simple class name becomes the source, and the class's annotations are attached as a list. Errors
 * are logged and rethrown.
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
import org.mule.api.context.notification.ComponentMessageNotificationListener;
import org.mule.context.notification.ComponentMessageNotification;

public class AgentComponentNotificationListener extends AgentTrackingListener<ComponentMessageNotification>
    implements ComponentMessageNotificationListener<ComponentMessageNotification>
{

    private final static Logger LOGGER = LogManager.getLogger(AgentComponentNotificationListener.class);

    public AgentComponentNotificationListener(TrackedApplication trackedApplication,
                                              Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers)
    {
        super(trackedApplication, notificationHandlers);
    }

    @Override
    public String getSourceFlowName(ComponentMessageNotification notification)
    {
        // No cast is needed, unlike the event-based variants, because the notification carries its
        // flow construct directly.
        return notification.getFlowConstruct().getName();
    }

    @Override
    protected MuleMessage getMuleMessage(ComponentMessageNotification notification)
    {
        // A component notification's source is already a MuleMessage, so it is returned as is.
        return notification.getSource();
    }

    @Override
    public AgentTrackingNotification transformNotification(ComponentMessageNotification notification)
    {
        try
        {
            MuleMessageInfo muleMessageInfo = createMessageInfo(notification);

            // No muleEventId is set, since only a message is read from this notification.
            // Class.getAnnotations returns only runtime-retained annotations, including inherited
            // ones, and Arrays.asList wraps that array in a fixed-size list.
            return new AgentTrackingNotification.TrackingNotificationBuilder().application(this.trackedApplication.getAppName())
                .notificationType(ComponentMessageNotification.EVENT_NAME)
                .action(notification.getActionName())
                .timestamp(notification.getTimestamp())
                .source(notification.getComponent().getClass().getSimpleName())
                .resourceIdentifier(notification.getResourceIdentifier())
                .muleMessage(muleMessageInfo.getMuleMessage())
                .muleMessageId(muleMessageInfo.getMuleMessageId())
                .rootMuleMessageId(muleMessageInfo.getRootMuleMessageId())
                .correlationId(muleMessageInfo.getCorrelationId())
                .annotations(Arrays.asList(notification.getComponent().getClass().getAnnotations()))
                .build();
        }
        catch (Throwable t)
        {
            // The trailing Throwable is logged as the exception with its stack trace, not
            // formatted into the message.
            LOGGER.warn("Error processing the ComponentMessageNotification: '{}'.", notification, t);
            // Rethrown so the caller still sees the failure after it has been recorded.
            throw t;
        }
    }
}
