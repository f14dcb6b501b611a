/*
 * Turns Mule pipeline notifications into agent tracking notifications and, for notifications with
 * action code 1801, can also derive a flow source event for a second set of handlers.
 * onNotification handles delivery itself: it looks up the tracked flow for the source flow name
 * and sends a freshly transformed notification to each tracking handler. It then uses the replay
 * level to decide whether to build and publish the flow source event. getReplayLevel prefers the
 * replay level of the first tracked flow with a matching name and falls back to the application's
 * level.
 */
package com.garletia.agent.services.tracking.listeners;

import com.garletia.agent.domain.tracking.AgentTrackingNotification;
import com.garletia.agent.domain.tracking.FlowSourceEvent;
import com.garletia.agent.domain.tracking.ReplayLevel;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.tracking.MuleMessageInfo;
import com.garletia.agent.services.tracking.TrackedApplication;
import com.garletia.agent.services.tracking.TrackedFlow;
import com.garletia.agent.services.tracking.transformers.MuleEventTransformer;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.context.notification.PipelineMessageNotificationListener;
import org.mule.construct.Flow;
import org.mule.context.notification.PipelineMessageNotification;

public class AgentPipelineNotificationListener extends AgentTrackingListener<PipelineMessageNotification>
    implements PipelineMessageNotificationListener<PipelineMessageNotification>
{

    private final static Logger LOGGER = LogManager.getLogger(AgentPipelineNotificationListener.class);

    /**
     * Handlers for flow source events only; onNotification is the only code here that feeds them,
     * and it sends them FlowSourceEvent objects, never tracking notifications. Assigned once in
     * the constructor.
     */
    private Map<String, InternalMessageHandler<FlowSourceEvent>> flowSourceEventHandlers;

    public AgentPipelineNotificationListener(TrackedApplication trackedApplication,
                                             Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers,
                                             Map<String, InternalMessageHandler<FlowSourceEvent>> flowSourceEventHandlers)
    {
        super(trackedApplication, notificationHandlers);
        this.flowSourceEventHandlers = flowSourceEventHandlers;
    }

    @Override
    public void onNotification(PipelineMessageNotification notification)
    {
        // A null tracked flow is treated as "track everything": the condition below lets the
        // notification through without consulting flowIsTrackingNotification.
        TrackedFlow trackedFlow = getTrackedFlow(getSourceFlowName(notification));

        // getSourceFlowName is called a second time, recasting the source, and the replay level is
        // computed before the filter whether or not it will be used.
        ReplayLevel replayLevel = getReplayLevel(getSourceFlowName(notification));
        if (trackedFlow == null || flowIsTrackingNotification(trackedFlow, notification))
        {
            // Any failure in transformation or in a handler propagates out of this loop and also
            // skips the flow-source-event step below.
            for (InternalMessageHandler<AgentTrackingNotification> notificationHandler : this.notificationHandlers.values())
            {
                // transformNotification runs once per handler, so each handler gets its own built
                // instance; with an empty handler map nothing is transformed at all.
                notificationHandler.handle(transformNotification(notification));
            }

            // Because && binds tighter than ||, the test reads "ALL, or (SOURCED and the construct
            // is a Flow)". For example, SOURCED with a construct that is not a Flow gives false ||
            // false, so no source event is published. Any other replay level never publishes.
            if (notification.getAction() == 1801 && (replayLevel == ReplayLevel.ALL || (replayLevel == ReplayLevel.SOURCED) && ((MuleEvent) notification.getSource()).getFlowConstruct() instanceof Flow))
            {
                // One FlowSourceEvent is built, even if the handler map is empty, and the same
                // instance is shared by every flow-source-event handler.
                FlowSourceEvent flowSourceEvent = MuleEventTransformer.toFlowSourceEvent(this.trackedApplication.getAppName(), (MuleEvent) notification.getSource());

                for (InternalMessageHandler<FlowSourceEvent> flowSourceEventHandler : this.flowSourceEventHandlers.values())
                {
                    flowSourceEventHandler.handle(flowSourceEvent);
                }
            }
        }
    }

    @Override
    public String getSourceFlowName(PipelineMessageNotification notification)
    {
        return ((MuleEvent) notification.getSource()).getFlowConstruct().getName();
    }

    @Override
    protected MuleMessage getMuleMessage(PipelineMessageNotification notification)
    {
        return ((MuleEvent) notification.getSource()).getMessage();
    }

    @Override
    public AgentTrackingNotification transformNotification(PipelineMessageNotification notification)
    {

        try
        {
            MuleMessageInfo muleMessageInfo = createMessageInfo(notification);


            return new AgentTrackingNotification.TrackingNotificationBuilder().application(this.trackedApplication.getAppName())
                .notificationType(PipelineMessageNotification.EVENT_NAME)
                .action(notification.getActionName())
                .timestamp(notification.getTimestamp())
                .source(notification.getResourceIdentifier())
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
            LOGGER.warn("Error processing the PipelineMessageNotification: '{}'.", notification, t);
            throw t;
        }
    }

    /**
     * Scans the tracked flows in order and returns the replay level of the first one whose name
     * equals flowName, so later entries with the same name are ignored. If no flow matches, or
     * there are none, the application-wide replay level is used. For example, with only a tracked
     * flow "orders" set to SOURCED, a notification from "billing" gets the application's level.
     */
    private ReplayLevel getReplayLevel(String flowName)
    {
        // When the application reports no tracked flows, the loop is skipped and the
        // application-wide level is returned directly.
        if (this.trackedApplication.hasTrackedFlows())
        {
            for (TrackedFlow trackedFlow : this.trackedApplication.getTrackedFlows())
            {
                if (trackedFlow.getFlowName().equals(flowName))
                {
                    return trackedFlow.getReplayLevel();
                }
            }
        }

        return this.trackedApplication.getReplayLevel();
    }

}
