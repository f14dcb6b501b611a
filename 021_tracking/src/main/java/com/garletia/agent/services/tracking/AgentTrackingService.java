/*
 * Keeps the agent's list of per-application and per-flow tracking settings and pushes it, with the
 * global tracking, replay and payload options, into a deployment listener. It also replays stored
 * flow source events into a deployed flow. doStart builds or reuses the listener, hands it the
 * global values and the tracked array, re-registers it and adds it to the deployment service;
 * doStop undoes both steps. Each track or untrack call edits the shared trackedApplications array,
 * passes the whole array to the listener, then untracks and re-tracks the one application so its
 * new settings are applied. The deployment service must be set and doStart run before any track,
 * untrack or stop call.
 */
package com.garletia.agent.services.tracking;

import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.PostConfigure;
import com.garletia.agent.configuration.Type;
import com.garletia.agent.domain.tracking.AgentTrackingNotification;
import com.garletia.agent.domain.tracking.FlowSourceEvent;
import com.garletia.agent.domain.tracking.ReplayLevel;
import com.garletia.agent.domain.tracking.TrackingLevel;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.ConfigurableAgentService;
import com.garletia.agent.services.TrackingService;
import com.garletia.agent.tracking.ReplayStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.transport.PropertyScope;
import org.mule.construct.Flow;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.DeploymentServiceAware;
import org.mule.module.launcher.application.Application;

@Named("mule.agent.tracking.service")
@Singleton
public class AgentTrackingService extends ConfigurableAgentService implements TrackingService, DeploymentServiceAware {

    private static final Logger LOGGER = LogManager.getLogger(AgentTrackingService.class);
    /**
     * Dynamic configurable defaults: tracking and replay levels start at NONE, both payload flags
     * at false and the tracked list at an empty array; doStart copies all of these except the list
     * into the listener as global settings.
     */
    @Configurable(value = "NONE", type = Type.DYNAMIC)
    private TrackingLevel globalTrackingLevel;
    @Configurable(value = "NONE", type = Type.DYNAMIC)
    private ReplayLevel globalReplayLevel;
    @Configurable(value = "false", type = Type.DYNAMIC)
    private boolean globalPayloadExclusion;
    @Configurable(value = "false", type = Type.DYNAMIC)
    private boolean forceGlobalPayloadInclusion;
    /**
     * Shared array that track and untrack either replace with a new array built by ArrayUtils or
     * change in place through its entries; every change is handed to the listener, and lookups
     * rely on TrackedApplication being equal by name only.
     */
    @Configurable(value = "[]", type = Type.DYNAMIC)
    private TrackedApplication[] trackedApplications;
    /**
     * Set through DeploymentServiceAware; doStart needs it to build the listener, and both replay
     * methods need it to find the application.
     */
    private DeploymentService deploymentService;
    /**
     * Created once in doStart and reused on later starts; every track and untrack call
     * dereferences it, so those calls require doStart to have run.
     */
    private TrackingDeploymentListener trackingDeploymentListener;
    /**
     * Injected handler maps keyed by name; both maps are given to the listener, but only the
     * notification handlers are exposed by getInternalHandlers.
     */
    @Inject private Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers;
    @Inject private Map<String, InternalMessageHandler<FlowSourceEvent>> flowSourceEventHandlers;
    /**
     * Searched in injection order by replay, and the first store that returns a non-null event
     * wins.
     */
    @Inject private List<ReplayStore> replayStores;

    private boolean started = false;

    /**
     * Runs after configuration and only logs: for each tracked application that has a flow list, a
     * flow whose level is above the application's level produces a warning. Nothing here changes
     * any level, and an application with a null flow list is skipped.
     */
    @PostConfigure
    public void runPostConfiguration() {
        // Warn about flows whose tracking level is above their application's tracking level
        for (TrackedApplication trackedApplication : trackedApplications) {
            if (trackedApplication.getTrackedFlows() != null) {
                for (TrackedFlow trackedFlow : trackedApplication.getTrackedFlows()) {
                    if (trackedFlow.getTrackingLevel().isAboveLevel(trackedApplication.getTrackingLevel())) {
                        LOGGER.warn("Tracking level " + trackedFlow.getTrackingLevel() + " for flow " + trackedFlow.getFlowName()
                                + " is above global tracking level "
                                + trackedApplication.getTrackingLevel() + " for application " + trackedApplication.getAppName()
                                + ". Flow tracking level will be set to " + trackedApplication.getTrackingLevel());
                    }
                }
            }
        }
    }

    /**
     * Tracks a whole application with its own levels and payload flags. Because equality is by
     * name, an existing entry with the same name is overwritten in place and the array keeps its
     * length, while a new name grows the array by one. The listener then receives the full array,
     * untracks the name and tracks it again with the new settings.
     */
    public void track(String applicationName, TrackingLevel trackingLevel, ReplayLevel replayLevel, boolean isPayloadExcluded, boolean isPayloadInclusionEnforced) {
        TrackedApplication applicationToTrack = new TrackedApplication(applicationName, trackingLevel, replayLevel, isPayloadExcluded, isPayloadInclusionEnforced);
        // Replace the application if it is already tracked, otherwise add it
        int index = ArrayUtils.indexOf(trackedApplications, applicationToTrack);
        if (index >= 0) {
            trackedApplications[index] = applicationToTrack;
        } else {
            trackedApplications = (TrackedApplication[]) ArrayUtils.add(trackedApplications, applicationToTrack);
        }
        // Set the tracked apps before tracking the new tracked app
        trackingDeploymentListener.setTrackedApplications(trackedApplications);
        // Untracking before tracking means the listener takes up this name afresh every time,
        // whether or not it was tracked before.
        trackingDeploymentListener.untrackApplication(applicationToTrack.getAppName());

        trackingDeploymentListener.trackApplication(applicationToTrack);
    }

    /**
     * Tracks one flow. If the application is already listed, the flow is added to its stored
     * entry, replacing any flow with the same name and leaving the entry's levels unchanged.
     * Otherwise a new entry is added whose levels equal the flow's and whose payload flags stay
     * false. In either case the listener is re-tracked with the freshly built object, which holds
     * only this flow.
     */
    public void track(String applicationName, String flowName, TrackingLevel trackingLevel, ReplayLevel replayLevel, boolean isPayloadExcluded, boolean isPayloadInclusionEnforced) {
        TrackedFlow flowToTrack = new TrackedFlow(flowName, trackingLevel, replayLevel, isPayloadExcluded, isPayloadInclusionEnforced);
        TrackedFlow[] flowsToTrack = new TrackedFlow[]{flowToTrack};
        TrackedApplication applicationToTrack = new TrackedApplication(applicationName, trackingLevel, replayLevel, flowsToTrack);
        // Add the flow to the application if it is already tracked, otherwise add the application
        int index = ArrayUtils.indexOf(trackedApplications, applicationToTrack);
        if (index >= 0) {
            trackedApplications[index].addTrackedFlow(flowToTrack);
        } else {
            trackedApplications = (TrackedApplication[]) ArrayUtils.add(trackedApplications, applicationToTrack);
        }
        // Set the tracked apps before tracking the new tracked app
        trackingDeploymentListener.setTrackedApplications(trackedApplications);
        trackingDeploymentListener.untrackApplication(applicationToTrack.getAppName());

        trackingDeploymentListener.trackApplication(applicationToTrack);
    }

    /**
     * Removes the named entry if it is present, then re-tracks the name in the listener using a
     * throwaway object with the global tracking and replay levels and no flows. That object serves
     * both as the lookup key, which matches by name, and as the new settings. An unknown name does
     * nothing.
     */
    public void untrack(String applicationName) {
        TrackedApplication applicationToUntrack = new TrackedApplication(applicationName, globalTrackingLevel, globalReplayLevel);
        if (ArrayUtils.contains(trackedApplications, applicationToUntrack)) {
            trackedApplications = (TrackedApplication[]) ArrayUtils.removeElement(trackedApplications, applicationToUntrack);
            trackingDeploymentListener.setTrackedApplications(trackedApplications);
            trackingDeploymentListener.untrackApplication(applicationName);

            trackingDeploymentListener.trackApplication(applicationToUntrack);
        }
    }

    /**
     * Removes one flow from a tracked application's stored entry in place, then re-tracks the
     * application with its stored levels and the remaining flows. Example: an entry orders with
     * flows a and b; untrack(orders, a) leaves b and re-tracks orders with b only. The global
     * levels given to the two key objects matter only for the lookup, which compares names.
     * Re-tracking happens even if the flow was not listed, and an application that is not tracked
     * does nothing.
     */
    public void untrack(String applicationName, String flowName) {
        TrackedFlow flowToUntrack = new TrackedFlow(flowName, globalTrackingLevel, globalReplayLevel);
        TrackedApplication applicationToTrack = new TrackedApplication(applicationName, globalTrackingLevel, globalReplayLevel);
        int index = ArrayUtils.indexOf(trackedApplications, applicationToTrack);
        if (index >= 0) {
            TrackedFlow[] trackedFlows = trackedApplications[index].removeTrackedFlow(flowToUntrack);
            applicationToTrack = new TrackedApplication(applicationName, trackedApplications[index].getTrackingLevel(), trackedApplications[index].getReplayLevel(), trackedFlows);
            // Set the tracked apps before tracking the new tracked app
            trackingDeploymentListener.setTrackedApplications(trackedApplications);
            trackingDeploymentListener.untrackApplication(applicationName);
            trackingDeploymentListener.trackApplication(applicationToTrack);
        }
    }

    /**
     * Looks up a stored source event by application, flow and transaction id across the replay
     * stores, passing each store the application's execution class loader, then delegates to the
     * event overload. An unknown application, or no store holding the event, logs an error and
     * throws IllegalArgumentException.
     */
    public void replay(String applicationName, String flowName, String transactionId) {
        FlowSourceEvent flowSourceEvent = null;

        Application application = deploymentService.findApplication(applicationName);
        if (application == null) {
            LOGGER.error("The flow could not be replayed because the application cannot be found.");
            throw new IllegalArgumentException("The flow could not be replayed because the application cannot be found.");
        }

        for (ReplayStore replayStore : replayStores) {
            FlowSourceEvent storedEvent = replayStore.getFlowSourceEvent(applicationName,
                    flowName, transactionId, application.getMuleContext().getExecutionClassLoader());
            if (storedEvent != null) {
                flowSourceEvent = storedEvent;
                break;
            }
        }

        if (flowSourceEvent != null) {
            replay(applicationName, flowName, flowSourceEvent);
        } else {
            LOGGER.error("The flow could not be replayed because the original event cannot be found.");
            throw new IllegalArgumentException(
                    "The flow could not be replayed because the original event cannot be found.");
        }
    }

    /**
     * Rebuilds a Mule message from the stored payload and its inbound, outbound, invocation and
     * session properties, wraps it in a request-response event for the named flow and processes it
     * on the calling thread, discarding the result. A missing application, a flow lookup that
     * returns null, or a null payload throws IllegalArgumentException; a MuleException from the
     * flow becomes a RuntimeException that carries only its message.
     */
    public void replay(String applicationName, String flowName, FlowSourceEvent flowSourceEvent) {
        Application application = deploymentService.findApplication(applicationName);
        if (application == null) {
            LOGGER.error("The flow could not be replayed because the application cannot be found");
            throw new IllegalArgumentException(
                    "The flow could not be replayed because the application cannot be found.");
        }
        MuleContext muleContext = application.getMuleContext();
        // The cast assumes the registered construct is a Flow; a construct of any other type
        // raises ClassCastException here.
        Flow flowConstruct = (Flow) muleContext.getRegistry().lookupFlowConstruct(flowName);
        if (flowConstruct == null) {
            LOGGER.error("The flow could not be replayed because the flow cannot be found.");
            throw new IllegalArgumentException(
                    "The flow could not be replayed because the flow cannot be found.");
        }
        Object payload = flowSourceEvent.getPayload();
        if (payload == null) {
            LOGGER.error("The flow could not be replayed because the original event cannot be found.");
            throw new IllegalArgumentException(
                    "The flow could not be replayed because the original event cannot be found.");
        }
        // The thread's context class loader is switched to the application's while the message is
        // built and processed, and the finally block restores it so the calling thread does not
        // keep the application's loader.
        ClassLoader originalCl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(muleContext.getExecutionClassLoader());
        DefaultMuleMessage defaultMuleMessage = new DefaultMuleMessage(payload, flowSourceEvent.getInboundProperties(),
                flowSourceEvent.getOutboundProperties(), null, flowConstruct.getMuleContext());
        defaultMuleMessage.addProperties(flowSourceEvent.getInvocationProperties(), PropertyScope.INVOCATION);
        defaultMuleMessage.addProperties(flowSourceEvent.getSessionProperties(), PropertyScope.SESSION);
        DefaultMuleEvent muleEvent = new DefaultMuleEvent(defaultMuleMessage, MessageExchangePattern.REQUEST_RESPONSE,
                flowConstruct);

        try {
            flowConstruct.process(muleEvent);
        } catch (MuleException e) {
            LOGGER.error("The flow failed while attempting replay: " + e.getMessage());
            throw new RuntimeException("The flow failed while attempting replay: " + e.getMessage());
        } finally {
            Thread.currentThread().setContextClassLoader(originalCl);
        }

    }

    /**
     * Builds the listener only on the first start; on every start it copies the current global
     * settings and tracked array into the listener, so dynamic configuration values are re-applied
     * after a restart.
     */
    protected void doStart() throws MuleException {
        if (trackingDeploymentListener == null) {
            trackingDeploymentListener = new TrackingDeploymentListener(deploymentService, notificationHandlers, flowSourceEventHandlers);
        }
        trackingDeploymentListener.setGlobalTrackingLevel(globalTrackingLevel);
        trackingDeploymentListener.setGlobalPayloadExclusion(globalPayloadExclusion);
        trackingDeploymentListener.setForceGlobalPayloadInclusion(forceGlobalPayloadInclusion);
        trackingDeploymentListener.setGlobalReplayLevel(globalReplayLevel);
        // A null configured list is replaced by an empty array before it is handed to the
        // listener.
        if (trackedApplications == null) {
            trackedApplications = new TrackedApplication[0];
        }
        trackingDeploymentListener.setTrackedApplications(trackedApplications);
        // Unregistering before registering clears any registration left over from an earlier start
        // before the new one is made.
        trackingDeploymentListener.unregister();
        trackingDeploymentListener.register();
        deploymentService.addDeploymentListener(trackingDeploymentListener);
    }

    /**
     * Unregisters the listener and detaches it from the deployment service; the listener object
     * and the tracked list are kept for the next start.
     */
    protected void doStop() throws MuleException {
        trackingDeploymentListener.unregister();
        deploymentService.removeDeploymentListener(trackingDeploymentListener);
    }

    @Override
    public void setDeploymentService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }

    /**
     * Returns a new list holding only the notification handlers; the flow source event handlers
     * are not included, and changes to the list do not affect the map.
     */
    public List<InternalMessageHandler> getInternalHandlers() {
        List<InternalMessageHandler> handlerList = new ArrayList<InternalMessageHandler>(notificationHandlers.values());
        return handlerList;
    }

}
