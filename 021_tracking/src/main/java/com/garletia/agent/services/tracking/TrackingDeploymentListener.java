/*
 * Attaches Mule notification listeners to deployed applications so that their message flow can be
 * tracked, and detaches them again. register() walks every deployed application.
 * onMuleContextConfigured() does the same for one application whose context has just been
 * configured. Each application uses its own TrackedApplication entry, or a new one built from the
 * global settings when no entry matches its artifact name. The listener instances registered per
 * application are kept in registeredListeners, so untrackApplication() and unregister() can later
 * remove exactly those objects. The setters must run before register() or any deployment callback,
 * because both read trackedApplications and the global fields.
 */
package com.garletia.agent.services.tracking;

import com.garletia.agent.domain.tracking.AgentTrackingNotification;
import com.garletia.agent.domain.tracking.FlowSourceEvent;
import com.garletia.agent.domain.tracking.ReplayLevel;
import com.garletia.agent.domain.tracking.TrackingLevel;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.tracking.listeners.AgentTrackingListener;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.context.notification.NotificationException;
import org.mule.module.launcher.DeploymentListener;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.application.Application;

class TrackingDeploymentListener implements DeploymentListener {

	private static final Logger LOGGER = LogManager.getLogger(TrackingDeploymentListener.class);

	/**
	 * Global defaults, copied into a new TrackedApplication for any application that has no entry
	 * in trackedApplications; they are read at registration time, not at construction.
	 */
	private TrackingLevel globalTrackingLevel;
	private ReplayLevel globalReplayLevel;
	private boolean globalPayloadExclusion;
	private boolean forceGlobalPayloadInclusion;
	/**
	 * Stays null until setTrackedApplications runs; register() and onMuleContextConfigured()
	 * iterate it without a null check.
	 */
	private List<TrackedApplication> trackedApplications;
	private DeploymentService deploymentService;
	/**
	 * Keyed by application artifact name; holds the same listener objects that were registered,
	 * because unregisterListener has to be given those instances to remove them.
	 */
	private Map<String, List<AgentTrackingListener>> registeredListeners = new ConcurrentHashMap<String, List<AgentTrackingListener>>();
	private Map<String, InternalMessageHandler<AgentTrackingNotification>> trackingNotificationHandlers;
	private Map<String, InternalMessageHandler<FlowSourceEvent>> flowSourceEventHandlers;

	TrackingDeploymentListener(DeploymentService deploymentService, Map<String, InternalMessageHandler<AgentTrackingNotification>> trackingNotificationHandlers, Map<String, InternalMessageHandler<FlowSourceEvent>> flowSourceEventHandlers) {
		this.deploymentService = deploymentService;
		this.trackingNotificationHandlers = trackingNotificationHandlers;
		this.flowSourceEventHandlers = flowSourceEventHandlers;
	}

    void setGlobalTrackingLevel(TrackingLevel globalTrackingLevel) {
		this.globalTrackingLevel = globalTrackingLevel;
	}

	void setGlobalReplayLevel(ReplayLevel globalReplayLevel) {
		this.globalReplayLevel = globalReplayLevel;
	}
	
	void setGlobalPayloadExclusion(boolean globalPayloadExclusion) {
		this.globalPayloadExclusion = globalPayloadExclusion;
	}
	
	void setForceGlobalPayloadInclusion(boolean forceGlobalPayloadInclusion) {
		this.forceGlobalPayloadInclusion = forceGlobalPayloadInclusion;
	}
	
	void setTrackedApplications(TrackedApplication[] trackedApplications) {
		// Arrays.asList gives a fixed-size list backed by the passed array, so later writes to
		// that array show through here.
		this.trackedApplications = Arrays.asList(trackedApplications);
	}
	
	/**
	 * Only applications currently deployed are considered; when no deployed artifact name matches,
	 * nothing is registered.
	 */
	void trackApplication(TrackedApplication trackedApplication) {
        for (Application application : deploymentService.getApplications()) {
			if (trackedApplication.getAppName().equals(application.getArtifactName())) {
				registerListenersForApplication(trackedApplication, application.getMuleContext());
			}
		}
	}
	
	/**
	 * Does nothing when the application is not deployed or has no recorded listeners; the map
	 * entry is removed only after every recorded listener has been unregistered from its context.
	 */
	void untrackApplication(String trackedApplication) {
		Application application = deploymentService.findApplication(trackedApplication);
		if(application != null && registeredListeners.containsKey(trackedApplication)) {
			for(AgentTrackingListener registeredListener : registeredListeners.get(trackedApplication)) {
				application.getMuleContext().unregisterListener(registeredListener);
			}
			registeredListeners.remove(trackedApplication);
		}
	}

	/**
	 * An explicit entry takes precedence over the global defaults. Example: with an entry only for
	 * "orders" and deployed apps "orders" and "billing", "orders" gets its own level and "billing"
	 * gets the global one.
	 */
	void register() {
	    for (Application application : deploymentService.getApplications()) {
	        boolean isTracked = false;
            for (TrackedApplication trackedApplication : trackedApplications) {
                if (trackedApplication.getAppName().equals(application.getArtifactName())) {
                    isTracked = true;
                    registerListenersForApplication(trackedApplication, application.getMuleContext());
                }
            }
            if (!isTracked) {
                registerListenersForApplication(new TrackedApplication(application.getArtifactName(), globalTrackingLevel, globalReplayLevel, globalPayloadExclusion, forceGlobalPayloadInclusion), application.getMuleContext());
            }
        }
	}

	/**
	 * Applications no longer found are skipped, but clear() still drops their entries, so the map
	 * is empty afterwards in every case.
	 */
	void unregister() {
		for(String appName : registeredListeners.keySet()) {
			Application application = deploymentService.findApplication(appName);
			if(application != null) {
				for(AgentTrackingListener registeredListener : registeredListeners.get(appName)) {
					application.getMuleContext().unregisterListener(registeredListener);
				}
			}
		}
		registeredListeners.clear();

	}

	/**
	 * The application's tracking level decides which listeners are built. Because the put happens
	 * inside the loop, an empty listener list (as at level NONE) leaves no map entry. A
	 * NotificationException is logged and not rethrown, and the remaining listeners for that app
	 * are skipped.
	 */
	private void registerListenersForApplication(TrackedApplication trackedApplication, MuleContext applicationContext) {
		try {
			List<AgentTrackingListener> listenersToRegister = TrackingLevelUtils.getListeners(trackedApplication, trackingNotificationHandlers, flowSourceEventHandlers);

			for (AgentTrackingListener agentTrackingListener : listenersToRegister) {
				applicationContext.registerListener(agentTrackingListener);
				registeredListeners.put(trackedApplication.getAppName(), listenersToRegister);
			}
		} catch (NotificationException e) {
			LOGGER.error("Could not start tracking for app " + trackedApplication.getAppName(), e);
		}
	}

	/**
	 * Every deployment callback except onMuleContextConfigured is a no-op; listeners are attached
	 * only once a context is configured.
	 */
	@Override
	public void onDeploymentStart(String artifactName) {
	}

	@Override
	public void onDeploymentSuccess(String artifactName) {
	}

	@Override
	public void onDeploymentFailure(String artifactName, Throwable cause) {
	}

	@Override
	public void onUndeploymentStart(String artifactName) {
	}

	@Override
	public void onUndeploymentSuccess(String artifactName) {
	}

	@Override
	public void onUndeploymentFailure(String artifactName, Throwable cause) {
	}

	@Override
	public void onMuleContextCreated(String artifactName, MuleContext context) {
	}

	@Override
	public void onMuleContextInitialised(String artifactName, MuleContext context) {
	}

	/**
	 * Same selection as register(), but for the single application named by artifactName,
	 * registering on the context passed in instead of looking the application up through
	 * deploymentService.
	 */
	@Override
	public void onMuleContextConfigured(String artifactName, MuleContext context) {
        boolean isTracked = false;
        for (TrackedApplication trackedApplication : trackedApplications) {
            if (artifactName.equals(trackedApplication.getAppName())) {
                isTracked = true;
                registerListenersForApplication(trackedApplication, context);
            }
        }
        if (!isTracked) {
            registerListenersForApplication(new TrackedApplication(artifactName, globalTrackingLevel, globalReplayLevel, globalPayloadExclusion, forceGlobalPayloadInclusion), context);
        }
	}
}
