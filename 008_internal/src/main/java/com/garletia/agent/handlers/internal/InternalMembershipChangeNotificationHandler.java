/*
 * Posts each cluster membership change notification to the fixed "clusters/membership" resource on
 * every injected transport. The class defines no enable or isEnabled of its own. postConfigurable
 * seeds the inherited enabledSwitch from the enabled flag when no switch exists yet, and canHandle
 * reads the inherited isEnabled. flush builds and sends each request inline, logs failures and
 * always returns true.
 */
package com.garletia.agent.handlers.internal;

import com.garletia.agent.buffer.BufferedHandler;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.PostConfigure;
import com.garletia.agent.domain.cluster.ClusterMembershipChangeNotification;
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

@Named("membership.change.notification.internal.message.handler")
@Singleton
public class InternalMembershipChangeNotificationHandler extends BufferedHandler<ClusterMembershipChangeNotification> {

    private static final Logger LOGGER = LogManager.getLogger(InternalMembershipChangeNotificationHandler.class);

    private static final String MEMBERSHIP_CHANGE_NOTIFICATIONS = "clusters/membership";

    @Configurable("true")
    protected boolean enabled;

    @Inject
    private List<AgentTransport<Request, Response>> clients;

    @PostConfigure
    public void postConfigurable() throws AgentEnableOperationException {
        // An already assigned switch is left alone; only a null one is replaced. The new switch
        // takes enabled's value at the moment this runs, so later writes to the field are not
        // passed on by this method.
        if (enabledSwitch == null) {
            enabledSwitch = OnOffSwitch.newNullSwitch(enabled);
        }
    }

    @Override
    protected boolean canHandle(ClusterMembershipChangeNotification membershipChangeNotification) {
        return isEnabled();
    }

    protected boolean flush(Collection<ClusterMembershipChangeNotification> membershipChangeNotifications) {
        for (final ClusterMembershipChangeNotification notification : membershipChangeNotifications) {
            final Request request = new Request();
            // Uses POST rather than PUT. The resource has no placeholders, so no encoding step can
            // fail.
            request.setMethod("POST");
            request.setResource(MEMBERSHIP_CHANGE_NOTIFICATIONS);
            request.setBody(notification);

            // Each client is tried in its own try block, so one failure does not stop delivery to
            // the others. An empty client list sends nothing.
            for (AgentTransport<Request, Response> client : clients) {
                try {
                    client.send(request);
                } catch (InsecureTransportException e) {
                    // Only the exception message is logged, at warn level, and no stack trace is
                    // written.
                    LOGGER.warn("Could not send message to external system via" + client.getClass().getSimpleName()
                            + ": the channel is insecure " + e.getMessage());
                } catch (Exception e) {
                    LOGGER.warn("Could not send message to external system via " + client.getClass().getSimpleName() + ": "
                            + e.getMessage());
                }
            }

        }
        return true;
    }

}
