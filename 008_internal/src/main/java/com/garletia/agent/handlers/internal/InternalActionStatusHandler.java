/*
 * Sends each buffered server action to every injected transport as a PUT to the fixed "actions"
 * resource. canHandle, enable and isEnabled all work off the one enabled flag, which starts true
 * here. flush walks the batch and hands each built request to send, which tries the transports one
 * after another and logs rather than throws on failure.
 */
package com.garletia.agent.handlers.internal;

import com.garletia.agent.buffer.BufferedHandler;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.domain.action.ServerAction;
import com.garletia.agent.transport.AgentTransport;
import com.garletia.agent.transport.InsecureTransportException;
import com.garletia.agent.transport.Request;
import com.garletia.agent.transport.Response;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Named("action.status.internal.message.handler")
@Singleton
public class InternalActionStatusHandler extends BufferedHandler<ServerAction> {

    private static final Logger LOGGER = LogManager.getLogger(InternalActionStatusHandler.class);
    /**
     * A plain resource with no placeholders, so no template has to be resolved and no encoding
     * failure can arise while building the request.
     */
    private static final String ACTION_STATUS_NOTIFICATIONS_PATH = "actions";

    @Configurable("true")
    private boolean enabled = true;

    @Inject
    private List<AgentTransport<Request, Response>> transports;

    @Override
    public void enable(boolean state) {
        enabled = state;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    protected boolean canHandle(ServerAction serverAction) {
        return enabled;
    }

    /**
     * Builds one request per action, in the collection's iteration order. It returns true even
     * when every send failed, so failures show up only in the log. An empty batch sends nothing
     * and still returns true.
     */
    protected boolean flush(Collection<ServerAction> serverActions) {
        for (ServerAction serverAction : serverActions) {
            Request request = new Request();
            request.setMethod("PUT");
            request.setResource(ACTION_STATUS_NOTIFICATIONS_PATH);
            request.setBody(serverAction);

            send(request);
        }
        return true;
    }

    private void send(Request request) {
        // Each transport gets its own try block, so a failure on one transport still lets the next
        // receive the same request. With an empty transport list nothing is sent.
        for (AgentTransport<Request, Response> transport : transports) {
            try {
                transport.send(request);
            } catch (InsecureTransportException e) {
                LOGGER.warn("Could not send message to external system via {} : the channel is insecure {}", transport.getClass().getSimpleName(),
                        ExceptionUtils.getRootCauseMessage(e));
                // The full exception goes only to debug; the warning carries just the root cause
                // message.
                LOGGER.debug(e);
            } catch (Exception e) {
                LOGGER.warn("Could not send message to external system via {} : {}", transport.getClass().getSimpleName(),
                        ExceptionUtils.getRootCauseMessage(e));
                LOGGER.debug(e);
            }
        }
    }

}
