package com.garletia.agent.transport;

import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.PostConfigure;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.OnOffSwitch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provide common implementations for {@link com.garletia.agent.handlers.InternalMessageHandler}
 * sending through the WebSocket transport.
 */
@SuppressWarnings("PMD.AbstractNaming") public abstract class WebSocketInternalMessageHandler<M>
    implements InternalMessageHandler<M> {

    private final transient Log logger = LogFactory.getLog(this.getClass());

    /**
     * Defaults to enabled when no configuration value is given.
     */
    @Configurable("true")
    protected boolean enabled;

    protected WebSocketAgentTransport client;

    protected OnOffSwitch enabledSwitch;

    /**
     * Runs after configuration, so the switch starts from the configured value. enable and
     * isEnabled need this to have run, because enabledSwitch is null before then.
     */
    @PostConfigure
    public void createSwitcher() {
        this.enabledSwitch = OnOffSwitch.newNullSwitch(enabled);
    }

    /**
     * @param transport Represents the WebSocketAgentTransport client that executes the message
     * sending behavior
     */
    public WebSocketInternalMessageHandler(WebSocketAgentTransport transport) {
        this.client = transport;
    }

    /**
     * Enables and disables the internal message handler
     *
     * @throws AgentEnableOperationException whenever the internal message handler cannot be activated
     */
    public void enable(boolean state) throws AgentEnableOperationException {
        enabledSwitch.switchTo(state);
    }

    /**
     * @return whether the internal message handler is enabled.
     */
    public boolean isEnabled() {
        return enabledSwitch.isEnabled();
    }

    /**
     * Executes doHandle if the client is connected and the internal handler is {@link #isEnabled()}
     *
     * @param message The message to be handled.
     * @return the result of doHandle, or <code>false</code> if it could not be performed because the
     * client is not connected or the handler is not enabled
     */
    @SuppressWarnings("PMD.BooleanGetMethodName") public boolean handle(M message) {
        // Both checks must pass. Otherwise the message is dropped, not queued, and false is
        // returned.
        if (client.isConnected() && isEnabled()) {
            return doHandle(message);
        } else {
            logger.debug("Skipped handling of message , handler is " + (isEnabled() ? "" : "not")
                + " enabled and client is " + (client.isConnected() ? "" : "not") + " connected");
            return false;
        }

    }

    /**
     * Called only when the client is connected and the handler is enabled. Its result is what
     * handle returns.
     */
    protected abstract boolean doHandle(M message);
}
