/*
 * Maps each TrackingLevel to the listeners that should be registered for it and to the
 * notification classes it handles. The levels nest: BE covers a base set, TRACKING adds to BE, and
 * DEBUG adds to TRACKING. The nesting is built by compound factories that call the previous
 * level's factory and then append new listeners, and by class lists that append the previous
 * level's list. getListeners builds fresh listener instances for one application.
 * levelHandlesNotification answers whether a notification's exact class belongs to a level.
 */
package com.garletia.agent.services.tracking;

import com.garletia.agent.domain.tracking.AgentTrackingNotification;
import com.garletia.agent.domain.tracking.FlowSourceEvent;
import com.garletia.agent.domain.tracking.TrackingLevel;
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
import java.util.HashMap;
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

public final class TrackingLevelUtils {

	private TrackingLevelUtils() {}

	public static List<AgentTrackingListener> getListeners(TrackedApplication trackedApplication, Map<String, InternalMessageHandler<AgentTrackingNotification>> trackingNotificationHandlers, Map<String, InternalMessageHandler<FlowSourceEvent>> flowSourceEventHandlers) {
		// Each call builds new listener instances, so registering twice yields two distinct sets.
		// A level with no entry in listenerFactories makes get return null and this line throw
		// NullPointerException.
		return listenerFactories.get(trackedApplication.getTrackingLevel()).getListeners(trackedApplication, trackingNotificationHandlers, flowSourceEventHandlers);
	}

	/**
	 * Uses exact class equality, so a subclass of a listed notification class is not matched. NONE
	 * has an empty list and always returns false; DEBUG checks 9 classes.
	 */
	public static boolean levelHandlesNotification(TrackingLevel trackingLevel, ServerNotification notification) {
		for (Class handledNotificationClass : handledNotificationClasses.get(trackingLevel)) {
			if (notification.getClass().equals(handledNotificationClass))
				return true;
		}
		return false;
	}

	/**
	 * Common shape for every level's factory, so levels can be composed through
	 * CompoundListenerFactory.
	 */
	private interface ListenerFactory {
		List<AgentTrackingListener> getListeners(TrackedApplication trackedApplication, Map<String, InternalMessageHandler<AgentTrackingNotification>> trackingNotificationHandlers, Map<String, InternalMessageHandler<FlowSourceEvent>> flowSourceEventHandlers);
	}

	/**
	 * Concatenates the results in the order the factories were given, so the listeners of the
	 * lower level come first in the returned list.
	 */
	private static class CompoundListenerFactory implements ListenerFactory {

		private ListenerFactory[] factories;

		CompoundListenerFactory(ListenerFactory... factories) {
			this.factories = factories;
		}

		@Override
		public List<AgentTrackingListener> getListeners(TrackedApplication trackedApplication, Map<String, InternalMessageHandler<AgentTrackingNotification>> trackingNotificationHandlers, Map<String, InternalMessageHandler<FlowSourceEvent>> flowSourceEventHandlers) {
			List<AgentTrackingListener> listeners = new ArrayList<AgentTrackingListener>();
			for (ListenerFactory factory : factories) {
				listeners.addAll(factory.getListeners(trackedApplication, trackingNotificationHandlers, flowSourceEventHandlers));
			}
			return listeners;
		}
	}

	/**
	 * Used for NONE and as the base of BE; it returns a new empty list on each call, so callers
	 * that add to the result share no state.
	 */
	private static ListenerFactory nullListenerFactory = new ListenerFactory() {
		@Override
		public List<AgentTrackingListener> getListeners(TrackedApplication trackedApplication, Map<String, InternalMessageHandler<AgentTrackingNotification>> trackingNotificationHandlers, Map<String, InternalMessageHandler<FlowSourceEvent>> flowSourceEventHandlers) {
			return new ArrayList<AgentTrackingListener>();
		}
	};

	/**
	 * Static fields initialize in textual order, so nullListenerFactory must be declared above
	 * this one; otherwise the compound would hold null and throw when called. BE yields 0 + 4 = 4
	 * listeners, and only the pipeline listener also receives flowSourceEventHandlers.
	 */
	private static ListenerFactory beListenerFactory = new CompoundListenerFactory(nullListenerFactory, new ListenerFactory() {
		@Override
		public List<AgentTrackingListener> getListeners(TrackedApplication trackedApplication, Map<String, InternalMessageHandler<AgentTrackingNotification>> trackingNotificationHandlers, Map<String, InternalMessageHandler<FlowSourceEvent>> flowSourceEventHandlers) {
			List<AgentTrackingListener> listeners = new ArrayList<AgentTrackingListener>();
			listeners.add(new AgentAsyncNotificationListener(trackedApplication, trackingNotificationHandlers));
			listeners.add(new AgentPipelineNotificationListener(trackedApplication, trackingNotificationHandlers, flowSourceEventHandlers));
			listeners.add(new AgentExceptionNotificationListener(trackedApplication, trackingNotificationHandlers));
			listeners.add(new AgentEventNotificationListener(trackedApplication, trackingNotificationHandlers));
			return listeners;
		}
	});

	/**
	 * TRACKING yields the 4 BE listeners followed by 3 more, 7 in all; beListenerFactory must be
	 * declared above for the same initialization-order reason.
	 */
	private static ListenerFactory trackingListenerFactory = new CompoundListenerFactory(beListenerFactory, new ListenerFactory() {
		@Override
		public List<AgentTrackingListener> getListeners(TrackedApplication trackedApplication, Map<String, InternalMessageHandler<AgentTrackingNotification>> trackingNotificationHandlers, Map<String, InternalMessageHandler<FlowSourceEvent>> flowSourceEventHandlers) {
			List<AgentTrackingListener> listeners = new ArrayList<AgentTrackingListener>();
			listeners.add(new AgentEndpointNotificationListener(trackedApplication, trackingNotificationHandlers));
			listeners.add(new AgentExceptionStrategyNotificationListener(trackedApplication, trackingNotificationHandlers));
			listeners.add(new AgentTransactionNotificationListener(trackedApplication, trackingNotificationHandlers));
			return listeners;
		}
	});

	/**
	 * DEBUG yields the 7 TRACKING listeners followed by 2 more, 9 in all.
	 */
	static ListenerFactory debugListenerFactory = new CompoundListenerFactory(trackingListenerFactory, new ListenerFactory() {
		@Override
		public List<AgentTrackingListener> getListeners(TrackedApplication trackedApplication, Map<String, InternalMessageHandler<AgentTrackingNotification>> trackingNotificationHandlers, Map<String, InternalMessageHandler<FlowSourceEvent>> flowSourceEventHandlers) {
			List<AgentTrackingListener> listeners = new ArrayList<AgentTrackingListener>();
			listeners.add(new AgentMessageProcessorNotificationListener(trackedApplication, trackingNotificationHandlers));
			listeners.add(new AgentComponentNotificationListener(trackedApplication, trackingNotificationHandlers));
			return listeners;
		}
	});

	/**
	 * The lookup table behind getListeners; it is filled by the static block below, which runs
	 * after all the factory fields above have been initialized.
	 */
	private static Map<TrackingLevel, ListenerFactory> listenerFactories = new HashMap<TrackingLevel, ListenerFactory>();

	/**
	 * Each level's list also contains the classes of the levels beneath it, so a membership test
	 * needs only one list.
	 */
	private static Map<TrackingLevel, List<Class>> handledNotificationClasses = new HashMap<TrackingLevel, List<Class>>();

	static {
		// NONE is given an empty list rather than no entry, so levelHandlesNotification returns
		// false instead of failing on a null lookup.
		listenerFactories.put(TrackingLevel.NONE, nullListenerFactory);
		handledNotificationClasses.put(TrackingLevel.NONE, new LinkedList<Class>());

		listenerFactories.put(TrackingLevel.BE, beListenerFactory);
		List<Class> beHandledNotifications = new ArrayList<Class>();
		beHandledNotifications.add(AsyncMessageNotification.class);
		beHandledNotifications.add(PipelineMessageNotification.class);
		beHandledNotifications.add(ExceptionNotification.class);
		beHandledNotifications.add(EventNotification.class);
		handledNotificationClasses.put(TrackingLevel.BE, beHandledNotifications);

		listenerFactories.put(TrackingLevel.TRACKING, trackingListenerFactory);
		List<Class> trackingHandledNotifications = new ArrayList<Class>();
		trackingHandledNotifications.add(TransactionNotification.class);
		trackingHandledNotifications.add(EndpointMessageNotification.class);
		trackingHandledNotifications.add(ExceptionStrategyNotification.class);
		// Copies the 4 BE classes after the 3 TRACKING ones, giving 7, which matches the 7
		// TRACKING listeners.
		trackingHandledNotifications.addAll(beHandledNotifications);
		handledNotificationClasses.put(TrackingLevel.TRACKING, trackingHandledNotifications);

		listenerFactories.put(TrackingLevel.DEBUG, debugListenerFactory);
		List<Class> debugHandledNotifications = new ArrayList<Class>();
		debugHandledNotifications.add(ComponentMessageNotification.class);
		debugHandledNotifications.add(MessageProcessorNotification.class);
		// Adds the 7 TRACKING classes after the 2 DEBUG ones, giving 9, which matches the 9 DEBUG
		// listeners.
		debugHandledNotifications.addAll(trackingHandledNotifications);
		handledNotificationClasses.put(TrackingLevel.DEBUG, debugHandledNotifications);
	}
}
