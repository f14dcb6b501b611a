/*
 * Builds a PUT request for each configuration notification, addressed by its component id, and
 * sends it to every injected transport. flush iterates the batch and calls sendNotification for
 * each item. That method uses buildRequest to resolve the path template before trying each
 * transport in turn. canHandle defers to isEnabled, so enable(false) makes canHandle answer false.
 * The flag is a plain boolean that stays false until assigned, and all failures end in log entries
 * rather than exceptions.
 */
package com.garletia.agent.handlers.internal;

import com.garletia.agent.buffer.BufferedHandler;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.domain.switcher.ConfigurationNotification;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.transport.AgentTransport;
import com.garletia.agent.transport.InsecureTransportException;
import com.garletia.agent.transport.Request;
import com.garletia.agent.transport.Response;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configuration notification handler. This handler is in charge of notifying the operation status of a specific configuration
 * components, while this component is being updated.
 */
@Named("configuration.notification.internal.message.handler")
@Singleton
public class InternalConfigurationNotificationHandler extends BufferedHandler<ConfigurationNotification> {

    private static final Logger LOGGER = LogManager.getLogger(InternalConfigurationNotificationHandler.class);

    /**
     * buildRequest fills the {componentId} placeholder separately for each notification.
     */
    private static final String CONFIGURATION_NOTIFICATION = "components/{componentId}";

    @Inject
    private List<AgentTransport<Request, Response>> transports;

    @Configurable("true")
    protected boolean enabled;

    public void enable(boolean state) throws AgentEnableOperationException {
        enabled = state;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns true whatever happened to the sends. An encoding failure affects only its own
     * notification; the loop continues with the rest of the collection.
     */
    public boolean flush(Collection<ConfigurationNotification> configurationNotifications) {
        for (ConfigurationNotification configurationNotification : configurationNotifications) {
            try {
                sendNotification(configurationNotification);
            } catch (UnsupportedEncodingException e) {
                LOGGER.warn("Could not send message to \"{}\" for component configuration {} due an issue when encoding the path"
                        + " params : {}", CONFIGURATION_NOTIFICATION, configurationNotification.getComponentId(),
                        ExceptionUtils.getRootCauseMessage(e));
                LOGGER.debug(e);
            }
        }
        return true;
    }

    private void sendNotification(ConfigurationNotification configurationNotification) throws UnsupportedEncodingException {
        // The template is resolved before any transport is contacted. An
        // UnsupportedEncodingException here therefore leaves every transport untouched for this
        // notification.
        final Request request = buildRequest(configurationNotification);

        // Each transport is tried independently; one throwing does not stop the others from
        // receiving the same request.
        for (AgentTransport<Request, Response> transport : transports) {
            try {
                transport.send(request);
            } catch (InsecureTransportException e) {
                LOGGER.warn("Could not send message to external system via {} : the channel is insecure {}",
                        transport.getClass().getSimpleName(), ExceptionUtils.getRootCauseMessage(e));
                LOGGER.debug(e);
            } catch (Exception e) {
                LOGGER.warn("Could not send message to external system via {} : {}", transport.getClass().getSimpleName(),
                        ExceptionUtils.getRootCauseMessage(e));
                LOGGER.debug(e);
            }
        }
    }

    @Override
    protected boolean canHandle(ConfigurationNotification configurationNotification) {
        // Gives the same answer as isEnabled and never inspects the notification itself.
        return isEnabled();
    }

    private Request buildRequest(ConfigurationNotification configurationNotification) throws UnsupportedEncodingException {
        final Request request = new Request();
        request.setMethod("PUT");
        request.setResource(CONFIGURATION_NOTIFICATION);
        request.setBody(configurationNotification);

        final Map<String, String> params = new HashMap<>();
        // For component id c-42 the map is componentId -> c-42, whose key matches the single
        // placeholder in CONFIGURATION_NOTIFICATION.
        params.put("componentId", configurationNotification.getComponentId());

        request.resolveResourceTemplate(params);

        return request;
    }
}
