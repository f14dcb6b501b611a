/*
 * Turns domain deployment notifications into PUT requests addressed by domain name and delivers
 * each to every injected transport. flush iterates the batch and calls sendMuleNotification for
 * each item. That method builds the request through buildRequest, then offers it to each client.
 * The enabled flag, false until assigned, is shared by canHandle, enable and isEnabled. Per-client
 * send errors and per-notification encoding errors are logged, and flush always reports true.
 */
package com.garletia.agent.handlers.internal;

import com.garletia.agent.buffer.BufferedHandler;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.domain.deployment.DomainMuleDeploymentNotification;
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

@Named("domain.deployment.notification.internal.message.handler")
@Singleton
public class InternalDomainDeploymentNotificationHandler extends BufferedHandler<DomainMuleDeploymentNotification> {

    /**
     * buildRequest fills {domainName} from the notification's domain name.
     */
    private static final String DEPLOYMENT_NOTIFICATIONS = "domains/{domainName}/deployment";

    @Configurable("true")
    protected boolean enabled;

    private static final Logger LOGGER = LogManager.getLogger(InternalDomainDeploymentNotificationHandler.class);
    @Inject
    private List<AgentTransport<Request, Response>> clients;

    protected boolean flush(Collection<DomainMuleDeploymentNotification> notifications) {
        for (DomainMuleDeploymentNotification notification : notifications) {
            try {
                // Only UnsupportedEncodingException from building the request is caught here. It
                // drops this notification for all clients and continues with the next; other
                // exceptions from buildRequest propagate out of flush.
                sendMuleNotification(notification);
            } catch (UnsupportedEncodingException e) {
                LOGGER.warn(
                        "Could not send message to \"{}\" for domain {} due an issue when encoding the path params : {}",
                        DEPLOYMENT_NOTIFICATIONS, notification.getDomain().getName(),
                        ExceptionUtils.getRootCauseMessage(e));
                LOGGER.debug(e);
            }
        }

        // True regardless of how many sends or encodings failed.
        return true;
    }

    @Override
    protected boolean canHandle(DomainMuleDeploymentNotification domainMuleDeploymentNotification) {
        return enabled;
    }

    public void enable(boolean state) throws AgentEnableOperationException {
        enabled = state;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    private void sendMuleNotification(DomainMuleDeploymentNotification notification) throws UnsupportedEncodingException {
        // Built once per notification and reused unchanged for every client.
        final Request request = buildRequest(notification);

        for (AgentTransport<Request, Response> client : clients) {
            try {
                client.send(request);
            } catch (InsecureTransportException e) {
                LOGGER.warn("Could not send message to external system via {}: the channel is insecure {}",
                        client.getClass().getSimpleName(), ExceptionUtils.getRootCauseMessage(e));
                LOGGER.debug(e);
            } catch (Exception e) {
                // The broad catch keeps one failing client from blocking the rest;
                // InsecureTransportException gets its own warning text above.
                LOGGER.warn("Could not send message to external system via {} : {}", client.getClass().getSimpleName(),
                        ExceptionUtils.getRootCauseMessage(e));
                LOGGER.debug(e);
            }
        }
    }

    private Request buildRequest(DomainMuleDeploymentNotification notification) throws UnsupportedEncodingException {
        final Request request = new Request();
        request.setMethod("PUT");
        request.setResource(DEPLOYMENT_NOTIFICATIONS);
        request.setBody(notification);

        final Map<String, String> params = new HashMap<>();
        // For a domain named shared, the map holds domainName -> shared. The key must match the
        // placeholder name in DEPLOYMENT_NOTIFICATIONS.
        params.put("domainName", notification.getDomain().getName());

        request.resolveResourceTemplate(params);
        return request;
    }
}
