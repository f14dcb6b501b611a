/*
 * Converts flow status notifications into PUT requests addressed by both application and flow
 * name, then sends each one to every injected transport. flush goes through the batch and calls
 * sendMuleNotification for each item. That method builds the request via buildRequest and loops
 * over the clients. One enabled flag, false until assigned, drives canHandle, enable and
 * isEnabled. Failures are logged and swallowed, and flush returns true.
 */
package com.garletia.agent.handlers.internal;

import com.garletia.agent.buffer.BufferedHandler;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.domain.flows.FlowStatusNotification;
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

@Named("flow.status.notification.internal.message.handler")
@Singleton
public class InternalFlowStatusNotificationHandler extends BufferedHandler<FlowStatusNotification> {

    /**
     * Two placeholders, both filled in buildRequest, so each flow is addressed within its
     * application.
     */
    private static final String FLOW_NOTIFICATIONS = "applications/{appName}/flows/{flowName}";

    @Configurable("true")
    protected boolean enabled;

    private static final Logger LOGGER = LogManager.getLogger(InternalFlowStatusNotificationHandler.class);

    @Inject
    private List<AgentTransport<Request, Response>> clients;

    @Override
    protected boolean canHandle(FlowStatusNotification flowStatusNotification) {
        return enabled;
    }

    protected boolean flush(Collection<FlowStatusNotification> notifications) {
        for (FlowStatusNotification notification : notifications) {
            try {
                // An UnsupportedEncodingException skips this notification for every client; the
                // log line names both the application and the flow.
                sendMuleNotification(notification);
            } catch (UnsupportedEncodingException e) {
                LOGGER.warn(
                        "Could not send message to \"{}\" for application {} and flow {} due an issue when encoding the path " +
                                "params : {}", FLOW_NOTIFICATIONS, notification.getApplicationName(),
                        notification.getFlow().getName(), ExceptionUtils.getRootCauseMessage(e));
                LOGGER.debug(e);
            }
        }

        // Always true, whether or not any request reached a client.
        return true;
    }

    public void enable(boolean state) throws AgentEnableOperationException {
        enabled = state;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    private void sendMuleNotification(FlowStatusNotification notification) throws UnsupportedEncodingException {
        // The request is built once and the same object is passed to every client.
        final Request request = buildRequest(notification);

        for (AgentTransport<Request, Response> client : clients) {
            try {
                client.send(request);
            } catch (InsecureTransportException e) {
                LOGGER.warn("Could not send message to external system via {} : the channel is insecure {}", client.getClass().getSimpleName(),
                        ExceptionUtils.getRootCauseMessage(e));
                LOGGER.debug(e);
            } catch (Exception e) {
                // Each client has its own try block, so a failure on one does not prevent delivery
                // attempts to the others.
                LOGGER.warn("Could not send message to external system via {} : {}", client.getClass().getSimpleName(),
                        ExceptionUtils.getRootCauseMessage(e));
                LOGGER.debug(e);
            }
        }
    }

    private Request buildRequest(FlowStatusNotification notification) throws UnsupportedEncodingException {
        final Request request = new Request();
        request.setMethod("PUT");
        request.setResource(FLOW_NOTIFICATIONS);
        request.setBody(notification);

        final Map<String, String> params = new HashMap<>();
        // For application orders and flow main, the map holds appName -> orders and flowName ->
        // main. Both keys match the placeholders in FLOW_NOTIFICATIONS.
        params.put("appName", notification.getApplicationName());
        params.put("flowName", notification.getFlow().getName());

        request.resolveResourceTemplate(params);
        return request;
    }

}
