/*
 * Turns Mule exception notifications into agent tracking notifications. The notification's source
 * must be a MessagingException: the flow name, the MuleMessage and the event id are all read
 * through that exception's event. transformNotification renders the exception's full stack trace
 * into a string and stores it as the source. It adds the action name, timestamp, resource
 * identifier and the ids returned by the inherited createMessageInfo. Errors are logged and
 * rethrown.
 */
package com.garletia.agent.services.tracking.listeners;

import com.garletia.agent.domain.tracking.AgentTrackingNotification;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.tracking.MuleMessageInfo;
import com.garletia.agent.services.tracking.TrackedApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MessagingException;
import org.mule.api.MuleMessage;
import org.mule.api.context.notification.ExceptionNotificationListener;
import org.mule.context.notification.ExceptionNotification;

public class AgentExceptionNotificationListener extends AgentTrackingListener<ExceptionNotification>
    implements ExceptionNotificationListener<ExceptionNotification>
{

    private final static Logger LOGGER = LogManager.getLogger(AgentExceptionNotificationListener.class);

    public AgentExceptionNotificationListener(TrackedApplication trackedApplication,
                                              Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers)
    {
        super(trackedApplication, notificationHandlers);
    }

    @Override
    public String getSourceFlowName(ExceptionNotification notification)
    {
        // Precondition: the source is a MessagingException whose event has a flow construct; a
        // source of another type makes the cast throw ClassCastException, which is not caught
        // here.
        return ((MessagingException) notification.getSource()).getEvent().getFlowConstruct().getName();
    }

    @Override
    protected MuleMessage getMuleMessage(ExceptionNotification notification)
    {
        // Same MessagingException precondition as getSourceFlowName; the message is the one
        // carried by the failed event.
        return ((MessagingException) notification.getSource()).getEvent().getMessage();
    }

    @Override
    public AgentTrackingNotification transformNotification(ExceptionNotification notification)
    {
        try
        {
            MuleMessageInfo muleMessageInfo = createMessageInfo(notification);
            // The stack trace is written through a PrintWriter into an in-memory StringWriter so
            // it can be stored as a String. Since printStackTrace includes any cause chain, this
            // source value can be long.
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            notification.getException().printStackTrace(printWriter);

            // The muleEventId is read from the event inside the MessagingException source, relying
            // on the same cast as the two overrides above.
            return new AgentTrackingNotification.TrackingNotificationBuilder().application(this.trackedApplication.getAppName())
                .notificationType(ExceptionNotification.EVENT_NAME)
                .action(notification.getActionName())
                .timestamp(notification.getTimestamp())
                .source(stringWriter.toString())
                .resourceIdentifier(notification.getResourceIdentifier())
                .muleMessage(muleMessageInfo.getMuleMessage())
                .muleMessageId(muleMessageInfo.getMuleMessageId())
                .rootMuleMessageId(muleMessageInfo.getRootMuleMessageId())
                .correlationId(muleMessageInfo.getCorrelationId())
                .muleEventId(((MessagingException) notification.getSource()).getEvent().getId())
                .build();
        }
        catch (Throwable t)
        {
            // The trailing Throwable becomes the logged exception, so both the failing
            // notification and the conversion error's stack trace are recorded.
            LOGGER.warn("Error processing the ExceptionNotification: '{}'.", notification, t);
            // Rethrown so the caller still sees the conversion failure.
            throw t;
        }
    }
}
