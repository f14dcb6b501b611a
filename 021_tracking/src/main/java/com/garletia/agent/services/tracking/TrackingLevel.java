/*
 * Defines four tracking levels. Each level is bound to a factory that builds Mule notification
 * listeners for an application and its flows, and to the list of notification classes that level
 * accepts. The factories are chained, so each higher level first runs the level below it and then
 * appends its own listeners. The class lists grow the same way in the static block. Callers get
 * listeners from a level, filter incoming notifications with handlesNotification, and compare
 * levels with isAboveLevel.
 */
package com.garletia.agent.services.tracking;

import com.garletia.agent.domain.tracking.AgentTrackingNotification;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.tracking.listeners.AgentAsyncNotificationListener;
import com.garletia.agent.services.tracking.listeners.AgentComponentNotificationListener;
import com.garletia.agent.services.tracking.listeners.AgentEndpointNotificationListener;
import com.garletia.agent.services.tracking.listeners.AgentEventNotificationListener;
import com.garletia.agent.services.tracking.listeners.AgentExceptionNotificationListener;
import com.garletia.agent.services.tracking.listeners.AgentExceptionStrategyNotificationListener;
import com.garletia.agent.services.tracking.listeners.AgentMessageProcessorNotificationListener;
import com.garletia.agent.services.tracking.listeners.AgentPipelineNotificationListener;
import com.garletia.agent.services.tracking.listeners.AgentTrackingListener;
import com.garletia.agent.services.tracking.listeners.AgentTransactionNotificationListener;
import com.garletia.mule.tracking.event.EventNotification;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mule.api.context.notification.ServerNotification;
import org.mule.context.notification.AsyncMessageNotification;
import org.mule.context.notification.ComponentMessageNotification;
import org.mule.context.notification.EndpointMessageNotification;
import org.mule.context.notification.ExceptionNotification;
import org.mule.context.notification.ExceptionStrategyNotification;
import org.mule.context.notification.MessageProcessorNotification;
import org.mule.context.notification.PipelineMessageNotification;
import org.mule.context.notification.TransactionNotification;

public enum TrackingLevel {

	/**
	 * Order runs from least to most: each constant after NONE handles every class of the one
	 * before it plus more.
	 */
	NONE, BE, TRACKING, DEBUG;

	/**
	 * Set only in the static block below, not by a constructor; one instance per constant, shared
	 * by every caller of that constant.
	 */
	private ListenerFactory listenerFactory;
	private List<Class> handledNotificationClasses;

	public List<AgentTrackingListener> getListeners(TrackedApplication trackedApplication, TrackedFlow[] trackedFlows,
			Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers) {
		// For NONE this yields an empty list; every call builds fresh listener objects, so
		// repeated calls never share instances.
		return listenerFactory.getListeners(trackedApplication, trackedFlows, notificationHandlers);
	}


	public boolean handlesNotification(
			ServerNotification notification) {
		// exact class match only; subclasses are not considered handled
		for (Class handledNotificationClass : handledNotificationClasses) {
			if (notification.getClass().equals(handledNotificationClass)) {
				return true;
			}
		}
		// NONE's list is empty, so for NONE every notification lands here.
		return false;
	}

	public boolean isAboveLevel(TrackingLevel other) {
		// Example: TRACKING.isAboveLevel(BE) is true, since TRACKING's seven classes include BE's
		// four and the levels differ. BE.isAboveLevel(TRACKING) is false, since BE lacks
		// TransactionNotification. Any level other than NONE is above NONE, because containsAll of
		// an empty list is true. No level is above itself.
		return handledNotificationClasses.containsAll(other.handledNotificationClasses) && !this.equals(other);
	}

	// Combines the listeners produced by each of the given factories, in order
	private static class CompoundListenerFactory implements ListenerFactory {

		private ListenerFactory[] factories;

		/**
		 * The varargs array is kept as given, and its order fixes the order of the combined
		 * listener list.
		 */
		public CompoundListenerFactory(ListenerFactory... factories) {
			this.factories = factories;
		}

		public List<AgentTrackingListener> getListeners(
				TrackedApplication trackedApplication,
				TrackedFlow[] trackedFlows,
				Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers) {
			// A new list each call, so callers may modify the result without touching the
			// factories.
			List<AgentTrackingListener> listeners = new ArrayList<>();
			for (ListenerFactory factory : factories) {
				// Earlier factories' listeners come first. For DEBUG this gives BE's four, then
				// TRACKING's three, then DEBUG's two: nine in all.
				listeners.addAll(factory.getListeners(trackedApplication,
						trackedFlows, notificationHandlers));
			}
			return listeners;
		}
	}
	
	private static interface ListenerFactory {
		List<AgentTrackingListener> getListeners(TrackedApplication trackedApplication, TrackedFlow[] trackedFlows,
				Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers);
	}

	/**
	 * Base of the chain: it contributes no listeners, which is all NONE gets.
	 */
	private static ListenerFactory nullListenerFactory = new ListenerFactory() {
		public List<AgentTrackingListener> getListeners(
				TrackedApplication trackedApplication,
				TrackedFlow[] trackedFlows,
				Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers) {
					return new ArrayList<>();
				}
	};

	/**
	 * Yields four listeners, one for each of the four notification classes BE registers in the
	 * static block.
	 */
	private static ListenerFactory beListenerFactory = new CompoundListenerFactory(
			nullListenerFactory, new ListenerFactory() {
				public List<AgentTrackingListener> getListeners(
						TrackedApplication trackedApplication,
						TrackedFlow[] trackedFlows,
						Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers) {
							List<AgentTrackingListener> listeners = new ArrayList<>();
							listeners.add(new AgentAsyncNotificationListener(trackedApplication, trackedFlows,
									notificationHandlers));
							listeners.add(new AgentPipelineNotificationListener(trackedApplication, trackedFlows,
									notificationHandlers));
							listeners.add(new AgentExceptionNotificationListener(trackedApplication, trackedFlows,
									notificationHandlers));
							listeners.add(new AgentEventNotificationListener(trackedApplication, trackedFlows,
									notificationHandlers));
							return listeners;
						}
			});

	/**
	 * Runs the BE chain and then adds three listeners, seven in total, matching TRACKING's seven
	 * handled classes.
	 */
	private static ListenerFactory trackingListenerFactory = new CompoundListenerFactory(
			beListenerFactory, new ListenerFactory() {
				public List<AgentTrackingListener> getListeners(
						TrackedApplication trackedApplication,
						TrackedFlow[] trackedFlows,
						Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers) {
							List<AgentTrackingListener> listeners = new ArrayList<>();
							listeners.add(new AgentEndpointNotificationListener(trackedApplication, trackedFlows,
									notificationHandlers));
							listeners.add(new AgentExceptionStrategyNotificationListener(trackedApplication, trackedFlows,
									notificationHandlers));
							listeners.add(new AgentTransactionNotificationListener(trackedApplication, trackedFlows,
									notificationHandlers));
							return listeners;
						}
			});

	/**
	 * Runs the TRACKING chain and then adds two listeners, nine in total, matching DEBUG's nine
	 * handled classes.
	 */
	public static ListenerFactory debugListenerFactory = new CompoundListenerFactory(
			trackingListenerFactory, new ListenerFactory() {
				public List<AgentTrackingListener> getListeners(
						TrackedApplication trackedApplication,
						TrackedFlow[] trackedFlows,
						Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers) {
							List<AgentTrackingListener> listeners = new ArrayList<>();
							listeners.add(new AgentMessageProcessorNotificationListener(trackedApplication, trackedFlows,
									notificationHandlers));
							listeners.add(new AgentComponentNotificationListener(trackedApplication, trackedFlows,
									notificationHandlers));
							return listeners;
						}
			});

	static {
		// The factory fields above are declared earlier in the text, so they are already built
		// when this block runs. The constants' fields stay null until this block has finished.
		NONE.listenerFactory = nullListenerFactory;
		// An empty list makes handlesNotification false for all notifications and lets every other
		// level count as above NONE.
		NONE.handledNotificationClasses = new LinkedList<Class>();
		
		BE.listenerFactory = beListenerFactory;
		List<Class> beHandledNotifications = new ArrayList<Class>();
		beHandledNotifications.add(AsyncMessageNotification.class);
		beHandledNotifications.add(PipelineMessageNotification.class);
		beHandledNotifications.add(ExceptionNotification.class);
		beHandledNotifications.add(EventNotification.class);
		// BE keeps this very list object; the later addAll calls copy its elements into new lists
		// rather than changing it.
		BE.handledNotificationClasses = beHandledNotifications;

		TRACKING.listenerFactory = trackingListenerFactory;
		List<Class> trackingHandledNotifications = new ArrayList<Class>();
		trackingHandledNotifications.add(TransactionNotification.class);
		trackingHandledNotifications.add(EndpointMessageNotification.class);
		trackingHandledNotifications.add(ExceptionStrategyNotification.class);
		// TRACKING's list holds its own three classes first, then BE's four, giving seven entries.
		trackingHandledNotifications.addAll(beHandledNotifications);
		TRACKING.handledNotificationClasses = trackingHandledNotifications;

		DEBUG.listenerFactory = debugListenerFactory;
		List<Class> debugHandledNotifications = new ArrayList<Class>();
		debugHandledNotifications.add(ComponentMessageNotification.class);
		debugHandledNotifications.add(MessageProcessorNotification.class);
		// DEBUG's two classes come first, then TRACKING's seven, giving nine; this superset keeps
		// isAboveLevel true over every lower level.
		debugHandledNotifications.addAll(trackingHandledNotifications);
		DEBUG.handledNotificationClasses = debugHandledNotifications;
	}
}
