/*
 * Turns Mule endpoint-message notifications into agent tracking notifications. As with component
 * notifications, the source is the MuleMessage, and the flow name comes from the notification's
 * own flow construct. transformNotification records the endpoint reported by the notification as
 * the source. It adds the action name, timestamp, resource identifier and the ids returned by the
 * inherited createMessageInfo; no event id is set. A conversion failure is logged with the
 * notification and rethrown.
 */
package com.garletia.agent.services.tracking.listeners;

import com.garletia.agent.domain.tracking.AgentTrackingNotification;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.tracking.MuleMessageInfo;
import com.garletia.agent.services.tracking.TrackedApplication;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleMessage;
import org.mule.api.context.notification.EndpointMessageNotificationListener;
import org.mule.context.notification.EndpointMessageNotification;

public class AgentEndpointNotificationListener extends AgentTrackingListener<EndpointMessageNotification>
    implements EndpointMessageNotificationListener<EndpointMessageNotification>
{

    private final static Logger LOGGER = LogManager.getLogger(AgentEndpointNotificationListener.class);

    public AgentEndpointNotificationListener(TrackedApplication trackedApplication,
                                             Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers)
    {
        super(trackedApplication, notificationHandlers);
    }

    @Override
    public String getSourceFlowName(EndpointMessageNotification notification)
    {
        // The flow construct is taken from the notification itself, so no cast of the source is
        // involved.
        return notification.getFlowConstruct().getName();
    }

    @Override
    protected MuleMessage getMuleMessage(EndpointMessageNotification notification)
    {
        // The source of an endpoint notification is the MuleMessage, returned without conversion.
        return notification.getSource();
    }

    @Override
    public AgentTrackingNotification transformNotification(EndpointMessageNotification notification)
    {
        try
        {
            MuleMessageInfo muleMessageInfo = createMessageInfo(notification);

            // The endpoint value goes into source, so records from this listener are told apart by
            // endpoint rather than by component or processor class.
            return new AgentTrackingNotification.TrackingNotificationBuilder().application(this.trackedApplication.getAppName())
                .notificationType(EndpointMessageNotification.EVENT_NAME)
                .action(notification.getActionName())
                .timestamp(notification.getTimestamp())
                .source(notification.getEndpoint())
                .resourceIdentifier(notification.getResourceIdentifier())
                .muleMessage(muleMessageInfo.getMuleMessage())
                .muleMessageId(muleMessageInfo.getMuleMessageId())
                .rootMuleMessageId(muleMessageInfo.getRootMuleMessageId())
                .correlationId(muleMessageInfo.getCorrelationId())
                .build();
        }
        catch (Throwable t)
        {
            // Log4j attaches the trailing Throwable as the exception, then the same throwable is
            // rethrown to the caller.
            LOGGER.warn("Error processing the EndpointMessageNotification: '{}'.", notification, t);
            throw t;
        }
    }
}
