/*
 * Posts each primary node notification to the fixed "clusters/primary" resource on every injected
 * transport. There is no enable or isEnabled here. postConfigurable creates the inherited
 * enabledSwitch from the enabled flag when none has been set, and canHandle relies on the
 * inherited isEnabled. flush builds each request and sends it inline, logs every failure and
 * reports true.
 */
package com.garletia.agent.handlers.internal;

import com.garletia.agent.buffer.BufferedHandler;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.PostConfigure;
import com.garletia.agent.domain.cluster.PrimaryNodeNotification;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.services.OnOffSwitch;
import com.garletia.agent.transport.AgentTransport;
import com.garletia.agent.transport.InsecureTransportException;
import com.garletia.agent.transport.Request;
import com.garletia.agent.transport.Response;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Named("primary.node.notification.internal.message.handler")
@Singleton
public class InternalPrimaryNodeNotificationHandler extends BufferedHandler<PrimaryNodeNotification> {

    private static final Logger LOGGER = LogManager.getLogger(InternalPrimaryNodeNotificationHandler.class);

    private static final String PRIMARY_NODE_NOTIFICATIONS = "clusters/primary";

    @Configurable("true")
    protected boolean enabled;

    @Inject
    private List<AgentTransport<Request, Response>> clients;

    @PostConfigure
    public void postConfigurable() throws AgentEnableOperationException {
        // Only a null switch is replaced. The new one is built from enabled as it stands at this
        // call, and an existing switch keeps its own state.
        if (enabledSwitch == null) {
            enabledSwitch = OnOffSwitch.newNullSwitch(enabled);
        }
    }

    @Override
    protected boolean canHandle(PrimaryNodeNotification primaryNodeNotification) {
        return isEnabled();
    }

    protected boolean flush(Collection<PrimaryNodeNotification> primaryNodeNotifications) {
        for (final PrimaryNodeNotification notification : primaryNodeNotifications) {
            final Request request = new Request();
            // Uses POST to a resource without placeholders, so no template is resolved and nothing
            // can fail with an encoding error.
            request.setMethod("POST");
            request.setResource(PRIMARY_NODE_NOTIFICATIONS);
            request.setBody(notification);

            // The same request object goes to each client in turn; each send is wrapped separately
            // so one failure does not skip the rest.
            for (AgentTransport<Request, Response> client : clients) {
                try {
                    client.send(request);
                } catch (InsecureTransportException e) {
                    // Logs only the exception message, at warn level; unlike the other handlers,
                    // nothing is logged at debug level.
                    LOGGER.warn("Could not send message to external system via" + client.getClass().getSimpleName()
                            + ": the channel is insecure " + e.getMessage());
                } catch (Exception e) {
                    LOGGER.warn("Could not send message to external system via "
                            + client.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }

        }
        return true;
    }

}
