/*
 * A singleton transport that collects its injected services and configurable settings and hands
 * them to a WebSocketCommunicationService it owns. initialise() passes all configuration to that
 * service, and start() runs after it. start, stop, send, enableIncomingRequests and the connection
 * check all delegate to the same service instance. send() always returns Optional.absent(), so
 * callers never get a response object back from it.
 */
package com.garletia.agent.transport;

import com.google.common.base.Optional;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.common.ProxyConfiguration;
import com.garletia.agent.configuration.common.ProxyKerberosConfiguration;
import com.garletia.agent.configuration.common.SecurityConfiguration;
import com.garletia.agent.dispatch.HandshakeConfiguration;
import com.garletia.agent.exception.AgentException;
import com.garletia.agent.exception.AgentInitializationException;
import com.garletia.agent.exception.AgentStartException;
import com.garletia.agent.exception.AgentStopException;
import com.garletia.agent.handlers.ExternalMessageHandler;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.DateService;
import com.garletia.agent.services.DomainService;
import com.garletia.agent.util.ProxyConfigurationHelper;
import com.garletia.transport.security.proxy.ProxyAuthConfiguration;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.ext.MessageBodyReader;

/**
 * Web Socket transport that implements the {@link com.garletia.agent.transport.AgentTransport AgentTransport} interface to send messages to the external service.
 * It is used as a proxy any runtime entity that needs to send messages to the external service.
 */
@Named("websocket.transport")
@Singleton
public class WebSocketAgentTransport implements AgentTransport<Request, Response> {

	@Inject
	private List<MessageBodyReader> readers;

	/**
	 * The default "true" matches the field initializer. The value is passed to the communication
	 * service in initialise().
	 */
	@Configurable("true")
	private boolean enabled = true;

	@Configurable
	private String environment;

    @Inject
    private Set<ExternalMessageHandler> externalMessageHandlers;

    @Inject
    private AdministrationService administrationService;

    @Inject
    private DomainService domainService;

	@Inject
	private DateService dateService;

    @Configurable
    private String consoleUri;

    /**
     * The "{}" default is the annotation value; the same default applies to both proxy settings
     * below.
     */
    @Configurable("{}")
    private SecurityConfiguration security;

	@Configurable
	private HandshakeConfiguration handshake;

    @Configurable("{}")
    private ProxyConfiguration proxyConfiguration;

    @Configurable("{}")
    private ProxyKerberosConfiguration proxyKerberosConfiguration;

	/**
	 * Created eagerly and never replaced, so every lifecycle and send call reaches the same
	 * instance.
	 */
	private WebSocketCommunicationService webSocketCommunicationService = new WebSocketCommunicationService();

	public synchronized void initialise() throws AgentInitializationException {
		// Merges the plain proxy settings and the Kerberos proxy settings into one auth
		// configuration for the communication service.
		ProxyAuthConfiguration proxyAuthConfiguration = ProxyConfigurationHelper.createProxyAuthConfiguration(proxyConfiguration, proxyKerberosConfiguration);

		webSocketCommunicationService.initialise(consoleUri, proxyAuthConfiguration, enabled, environment,
                handshake, security, administrationService, domainService, dateService, externalMessageHandlers);
	}

	/**
	 * Synchronized like initialise(), so start cannot overlap initialisation on this singleton.
	 */
	public synchronized void start() throws AgentStartException {
		webSocketCommunicationService.start();
	}

	public void stop() throws AgentStopException {
		webSocketCommunicationService.stop();
	}

	public void dispose() {

	}

	/**
	 * Returns the configured flag only. It does not ask the communication service about its state.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Delegates directly; any AgentException from the communication service reaches the caller.
	 */
	public void enableIncomingRequests() throws AgentException {
		webSocketCommunicationService.enableIncomingRequests();
	}

	@Override
	public Optional<Response> send(Request message) throws IOException, InsecureTransportException {
		// The boolean that the service's send returns is not passed on. IOException and
		// InsecureTransportException reach the caller unchanged.
		webSocketCommunicationService.send(message);
		return Optional.absent();
	}

	/**
	 * Reports the communication service's connection state, not whether the handshake was
	 * authorized.
	 */
	public boolean isConnected() {
		return webSocketCommunicationService.isConnected();
	}

}
