/*
 * Turns Mule asynchronous-message notifications into agent tracking notifications. The
 * notification's source is treated as a MuleEvent: the flow-name and message overrides both read
 * from that event. transformNotification combines the ids returned by the inherited
 * createMessageInfo with the action name, timestamp, resource identifier and event id into one
 * built record. A failure during conversion is logged together with the notification and then
 * rethrown, so the caller still sees it.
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
import org.mule.api.context.notification.AsyncMessageNotificationListener;
import org.mule.context.notification.AsyncMessageNotification;

public class AgentAsyncNotificationListener extends AgentTrackingListener<AsyncMessageNotification>
    implements AsyncMessageNotificationListener<AsyncMessageNotification>
{

    private final static Logger LOGGER = LogManager.getLogger(AgentAsyncNotificationListener.class);

    public AgentAsyncNotificationListener(TrackedApplication trackedApplication,
                                          Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers)
    {
        super(trackedApplication, notificationHandlers);
    }

    @Override
    public String getSourceFlowName(AsyncMessageNotification notification)
    {
        // Relies on the notification source being a MuleEvent; any other source type makes this
        // cast throw ClassCastException, and nothing here catches it.
        return ((MuleEvent) notification.getSource()).getFlowConstruct().getName();
    }

    @Override
    protected MuleMessage getMuleMessage(AsyncMessageNotification notification)
    {
        return ((MuleEvent) notification.getSource()).getMessage();
    }

    @Override
    public AgentTrackingNotification transformNotification(AsyncMessageNotification notification)
    {
        try
        {
            MuleMessageInfo muleMessageInfo = createMessageInfo(notification);

            // No source field is set for this notification type; instead, muleEventId is filled
            // from the id of the same MuleEvent source.
            return new AgentTrackingNotification.TrackingNotificationBuilder().application(this.trackedApplication.getAppName())
                .notificationType(AsyncMessageNotification.EVENT_NAME)
                .action(notification.getActionName())
                .timestamp(notification.getTimestamp())
                .resourceIdentifier(notification.getResourceIdentifier())
                .muleMessage(muleMessageInfo.getMuleMessage())
                .muleMessageId(muleMessageInfo.getMuleMessageId())
                .rootMuleMessageId(muleMessageInfo.getRootMuleMessageId())
                .correlationId(muleMessageInfo.getCorrelationId())
                .muleEventId(((MuleEvent) notification.getSource()).getId())
                .build();
        }
        catch (Throwable t)
        {
            // With one placeholder and two arguments, Log4j treats the trailing Throwable as the
            // logged exception, so its stack trace is printed rather than formatted into the
            // message.
            LOGGER.warn("Error processing the AsyncMessageNotification: '{}'.", notification, t);
            // The warn only records which notification failed; rethrowing keeps the failure
            // visible to the caller.
            throw t;
        }
    }

}
