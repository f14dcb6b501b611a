/*
 * Receives Mule context notifications and logs each one with the app name, action, context id and
 * domain. It then passes the notification to every configured handler in list order. An exception
 * from one handler is logged with its message and does not stop the remaining handlers.
 */
package com.garletia.agent.services.application.listeners;

import com.garletia.agent.handlers.InternalMessageHandler;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.core.api.context.notification.MuleContextNotification;
import org.mule.runtime.core.api.context.notification.MuleContextNotificationListener;

public class ContextNotificationHandler implements MuleContextNotificationListener<MuleContextNotification> {
	private static final Logger LOGGER = LogManager.getLogger(ContextNotificationHandler.class);
	private final String appName;
	/**
	 * May be null or empty; either case only logs at debug level and no handler runs.
	 */
	private final List<InternalMessageHandler<MuleContextNotification>> muleContextNotificationHandlers;

	public ContextNotificationHandler(String appName,
			List<InternalMessageHandler<MuleContextNotification>> muleContextNotificationHandlers) {
		this.appName = appName;
		this.muleContextNotificationHandlers = muleContextNotificationHandlers;
	}

	@Override
	public void onNotification(MuleContextNotification notification) {
		LOGGER.info("MuleContext notification for app '{}' - Action: {} ({}), Context: {}, Domain: {}", 
					this.appName, 
					notification.getActionName(), 
					notification.getAction(), 
					notification.getMuleContext() != null ? notification.getMuleContext().getId() : "null", 
					notification.getDomain());
		if (muleContextNotificationHandlers != null && !muleContextNotificationHandlers.isEmpty()) {
			for (InternalMessageHandler<MuleContextNotification> handler : muleContextNotificationHandlers) {
				// Catching per handler keeps one failure from skipping later handlers; only the
				// message is logged, not the stack trace.
				try {
					LOGGER.info("Processing MuleContext notification with handler: {}", handler.getClass().getSimpleName());
					handler.handle(notification);
				}
				catch (Exception e) {
					LOGGER.error("Error processing MuleContext notification with handler {}: {}", handler.getClass().getSimpleName(), e.getMessage());
				}
			}
		}
		else {
			LOGGER.debug("MuleContext notification does not have any handlers");
		}
	}
}
