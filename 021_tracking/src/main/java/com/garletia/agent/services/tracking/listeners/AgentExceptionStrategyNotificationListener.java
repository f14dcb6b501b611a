/*
 * Turns Mule exception-strategy notifications into agent tracking notifications. The
 * notification's source is treated as a MuleEvent, from which the flow name, the MuleMessage and
 * the event id are read. transformNotification stores the flow name as the source and the
 * notification's resource identifier separately. It adds the action name, timestamp and ids from
 * the inherited createMessageInfo. Errors are logged and rethrown.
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
import org.mule.api.context.notification.ExceptionStrategyNotificationListener;
import org.mule.context.notification.ExceptionStrategyNotification;

public class AgentExceptionStrategyNotificationListener extends AgentTrackingListener<ExceptionStrategyNotification>
    implements ExceptionStrategyNotificationListener<ExceptionStrategyNotification>
{

    private final static Logger LOGGER = LogManager.getLogger(AgentExceptionStrategyNotificationListener.class);

    public AgentExceptionStrategyNotificationListener(TrackedApplication trackedApplication,
                                                      Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers)
    {
        super(trackedApplication, notificationHandlers);
    }

    @Override
    public String getSourceFlowName(ExceptionStrategyNotification notification)
    {
        // Requires a MuleEvent source; another source type makes the cast throw
        // ClassCastException.
        return ((MuleEvent) notification.getSource()).getFlowConstruct().getName();
    }

    @Override
    protected MuleMessage getMuleMessage(ExceptionStrategyNotification notification)
    {
        // Returns the message of the event being handled, using the same MuleEvent cast.
        return ((MuleEvent) notification.getSource()).getMessage();
    }

    @Override
    public AgentTrackingNotification transformNotification(ExceptionStrategyNotification notification)
    {
        try
        {
            MuleMessageInfo muleMessageInfo = createMessageInfo(notification);

            // The source field gets the flow name, the same value getSourceFlowName returns,
            // recomputed here through another cast rather than by calling that method.
            return new AgentTrackingNotification.TrackingNotificationBuilder().application(this.trackedApplication.getAppName())
                .notificationType(ExceptionStrategyNotification.EVENT_NAME)
                .action(notification.getActionName())
                .timestamp(notification.getTimestamp())
                .source(((MuleEvent) notification.getSource()).getFlowConstruct().getName())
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
            // Log4j attaches the trailing Throwable as the exception, with its stack trace.
            LOGGER.warn("Error processing the ExceptionStrategyNotification: '{}'.", notification, t);
            // Rethrown after logging so the failure is not swallowed.
            throw t;
        }
    }

}
