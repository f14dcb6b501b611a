/*
 * Runs the agent's WebSocket channel to a console server. It connects, authorizes the channel,
 * sends outgoing notifications as serialized HTTP requests, and answers incoming HTTP requests by
 * dispatching them to REST handlers. initialise must run before start, because it builds the
 * connection, the dispatcher and the body parser that later calls use. setWSSession supplies the
 * session that sending and createAuthorizationService depend on. Incoming frames split into
 * responses, which feed the authorization service, and requests, which go through processRequest
 * and come back through send. Every write passes doSend, which refuses to write until the channel
 * is authorized, and a closed session triggers a reconnect with bounded retries.
 */
package com.garletia.agent.transport;

import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import com.google.gson.Gson;
import com.garletia.agent.configuration.common.SecurityConfiguration;
import com.garletia.agent.dispatch.AgentHttpRequest;
import com.garletia.agent.dispatch.AgentHttpResponse;
import com.garletia.agent.dispatch.AgentMessage;
import com.garletia.agent.dispatch.DispatcherInitialisationException;
import com.garletia.agent.dispatch.HandshakeConfiguration;
import com.garletia.agent.dispatch.RestDispatcher;
import com.garletia.agent.dispatch.WSRequestParser;
import com.garletia.agent.dispatch.WSResponseParser;
import com.garletia.agent.domain.RuntimeEnvironment;
import com.garletia.agent.exception.AgentEncryptionException;
import com.garletia.agent.exception.AgentInitializationException;
import com.garletia.agent.exception.AgentStartException;
import com.garletia.agent.exception.AgentStopException;
import com.garletia.agent.handlers.ExternalMessageHandler;
import com.garletia.agent.parsers.HttpBodyParser;
import com.garletia.agent.security.FipsUtils;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.DateService;
import com.garletia.agent.services.DomainService;
import com.garletia.agent.services.KeepAliveService;
import com.garletia.agent.services.security.AuthorizationService;
import com.garletia.agent.services.security.HandshakeAuthorizationService;
import com.garletia.agent.services.security.NullAuthorizationService;
import com.garletia.agent.ssl.SSLContextLoader;
import com.garletia.agent.transport.connections.WSConnection;
import com.garletia.agent.transport.sessions.WSSession;
import com.garletia.transport.security.proxy.ProxyAuthConfiguration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.core.MediaType;

import org.apache.http.HttpRequest;
import org.apache.http.ProtocolException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds one channel's state: configuration and services from initialise, the session set from
 * outside, and the authorization service that gates every write.
 */
public class WebSocketCommunicationService {

    private static final Logger LOGGER = LogManager.getLogger(WebSocketCommunicationService.class);

    /**
     * Bounds for retrySend: up to 3 delivery attempts, sleeping 800 ms after each attempt refused
     * as unauthorized, so one message waits at most about 2.4 seconds for authorization.
     */
    private static final int MAX_RETRY = 3;
    private static final int RETRY_WAIT_TIME = 800;

    /**
     * Identity headers that send(Request) attaches only when the request has a body; their values
     * come from the administration service during initialise.
     */
    private static final String X_ANYPNT_SERVER_ID = "X-ANYPNT-SERVER-ID";
    private static final String X_ANYPNT_CTX_ID = "X-ANYPNT-CTX-ID";
    private static final String X_ANYPNT_AGENT_VERSION = "X-ANYPNT-AGENT-VERSION";
    /**
     * traceMessage logs a frame only when its text contains this exact header line, so only
     * JSON-typed messages reach the log.
     */
    private static final String DISPLAYABLE_MSG_CONTENT = "Content-Type: application/json";
    /**
     * System property read once in initialise to switch frame tracing on.
     */
    private static final String CONFIG_TRACE_WS_ENABLED = "mule.agent.configuration.trace_ws";
    private static final String MESSAGE_ID_HEADER = "Message-Id";
    private static final String HTTP_PROTOCOL_VERSION = "HTTP/1.1";

    private String serverId;
    private String contextId;
    private String agentVersion;
    /**
     * Set by enableIncomingRequests; while true, each response that authorizes the channel sends
     * the startup notification again.
     */
    private AtomicBoolean muleStarted = new AtomicBoolean(false);

    private HttpBodyParser parser;

    private boolean enabled;
    private boolean isTraceWSEnabled;
    private SecurityConfiguration security;
    private HandshakeConfiguration handshake;
    private String environment;
    private DomainService domainService;
    private DateService dateService;
    private RestDispatcher restMessageDispatcher;
    private AdministrationService administrationService;
    private KeepAliveService keepAliveService;
    private AuthorizationService authorizationService;
    private URI serverURI;
    private WSConnection wsConnection;

    /**
     * Written through setWSSession and read by every send path; volatile makes a newly set session
     * visible to other threads without locking.
     */
    private volatile WSSession wsSession;

    public synchronized void initialise(String consoleUri, ProxyAuthConfiguration proxyAuthConfiguration,
            boolean enabled, String environment,
            HandshakeConfiguration handshake, SecurityConfiguration security,
            AdministrationService administrationService,
            DomainService domainService,
            DateService dateService,
            Set<ExternalMessageHandler> externalMessageHandlers) throws AgentInitializationException {
        
        this.enabled = enabled;
        this.environment = environment;
        this.handshake = handshake;
        this.security = security;
        this.administrationService = administrationService;
        this.domainService = domainService;
        this.dateService = dateService;


         // Order matters here: the dispatcher is initialised before the parser is built, because
         // the parser takes the dispatcher's message body factory. Every failure is logged and
         // rethrown as AgentInitializationException, with a reason chosen by the exception type.
         try {

            serverURI = new URI(consoleUri);
            wsConnection = new WSConnectionFactory(this).createWSConnection(proxyAuthConfiguration);

            restMessageDispatcher = new RestDispatcher();
            restMessageDispatcher.addRestListeners(externalMessageHandlers);
            restMessageDispatcher.init();
            parser = new HttpBodyParser(restMessageDispatcher.getMessageBodyFactory());

            serverId = this.administrationService.getMuleServerId();
            contextId = this.administrationService.getMuleContextId();
            agentVersion = this.administrationService.getAgentVersion();
            // Boolean.parseBoolean yields false for an unset property, so tracing is off unless
            // the property is exactly true, ignoring case.
            isTraceWSEnabled = Boolean.parseBoolean(System.getProperty(CONFIG_TRACE_WS_ENABLED));

        } catch (URISyntaxException e) {
            LOGGER.error("Could not initialise WebSocket Client: The URL is malformed", e);
            throw new AgentInitializationException("Could not initialise WebSocket Client: The URL is malformed", e);
        } catch (NullPointerException e) {
            String message = String.format("Could not initialise WebSocket Client: %s", e.getCause());
            LOGGER.error(message, e);
            throw new AgentInitializationException(message, e);
        } catch (DispatcherInitialisationException e) {
            LOGGER.error("Could not initialise WebSocket Client: The message dispatcher could not initialise", e);
            throw new AgentInitializationException("Could not initialise WebSocket Client: The message dispatcher could not initialise", e);
        } catch (Exception e) {
            LOGGER.error("Could not initialise WebSocket Client: The socket could not be created", e);
            throw new AgentInitializationException("Could not initialise WebSocket Client: The socket could not be created", e);
        }
    }

    public synchronized void start() throws AgentStartException {
        try {
            // The dispatcher starts even when the channel is disabled; only the connection and the
            // keep-alive service depend on the enabled flag.
            restMessageDispatcher.start();
            
            if (isEnabled()) {

                LOGGER.debug("Before WS connection");
                connect(serverURI);
                
                LOGGER.debug("Starting KeepAlive service");
                // getKeepAliveService reuses an existing instance, so a repeated start restarts
                // the same service instead of creating a second one.
                keepAliveService = getKeepAliveService();
                keepAliveService.start();

            } else {
                LOGGER.debug("Not able to start because it's not not enabled");
            }

        } catch (Exception e) { 
            LOGGER.error(String.format("Could not start WebSocket Client: Could not connect to %s server.",  serverURI.getHost()), e);
            throw new AgentStartException(String.format("Could not start WebSocket Client: Could not connect to %s server",  serverURI.getHost()), e);
        }
    }

    /**
     * Tears down in order: the connection, the keep-alive service, authorization, and then the
     * session. Each step tolerates its piece never having been created, and only a failure to
     * close the session surfaces, as AgentStopException.
     */
    public void stop() throws AgentStopException {
        if (wsConnection != null) {
            wsConnection.close();
        }

        if (keepAliveService != null) {
            keepAliveService.stop();
        }
        unAuthorizeCommunication();

        try {
            closeSession();
        } catch (IOException e) {
            throw new AgentStopException("The socket could not be closed", e);
        }
    }

    /**
     * Marks incoming requests as enabled and, if the channel is already authorized, sends the
     * startup notification. If it is not yet authorized, onMessageReceived sends the notification
     * later, once an authorizing response arrives. Send failures are logged, not thrown.
     */
    public void enableIncomingRequests() {
        LOGGER.debug("Enabling WS incoming requests.");
        muleStarted.set(true);
        try {
            if (authorizationService != null && authorizationService.isCommunicationAuthorized()) {
                LOGGER.debug("Authorized to send startup notification.");
                initialiseKeepAliveService();
            } else {
                LOGGER.debug("Not authorized to send startup notification. Auth service: {}", authorizationService);
            }
        } catch (IOException e) {
            LOGGER.error("Mule startup notification could not be sent, the external service is unreachable");
            LOGGER.debug(e);
        } catch (InsecureTransportException e) {
            LOGGER.error("Mule startup notification could not be sent, the channel is insecure");
            LOGGER.debug(e);
        }
    }

    /**
     * Wraps a notification as an HTTP request and returns whether it was written. It returns false
     * when the channel is disabled or when retrying fails, and it reconnects through retrySend
     * first when the session is closed.
     */
    public boolean send(Request message) throws IOException, InsecureTransportException {
        if (!isEnabled()) {
            return false;
        }

        // A message without a body stays a plain request with no headers at all. With a body, it
        // is rebuilt as an entity-enclosing request whose content the parser serializes in the
        // message's type.
        HttpRequest httpRequest = new BasicHttpRequest(message.getMethod(), message.getResource());

        if (message.getBody() != null) {
            httpRequest = new BasicHttpEntityEnclosingRequest(message.getMethod(), message.getResource());
            InputStreamEntity entity = new InputStreamEntity(parser.toInputStream(message.getBody(), message.getType()));
            entity.setContentType(message.getType());
            ((BasicHttpEntityEnclosingRequest) httpRequest).setEntity(entity);
            httpRequest.addHeader(new BasicHeader("Content-Type", message.getType()));

            if (serverId != null) {
                httpRequest.addHeader(new BasicHeader(X_ANYPNT_SERVER_ID, serverId));
            }
            if (contextId != null) {
                httpRequest.addHeader(new BasicHeader(X_ANYPNT_CTX_ID, contextId));
            }
            if (agentVersion != null) {
                httpRequest.addHeader(new BasicHeader(X_ANYPNT_AGENT_VERSION, agentVersion));
            }
        }
        AgentHttpRequest httpMessage = new AgentHttpRequest(httpRequest);

        // For example, with the session closed, retrySend reconnects and reauthorizes, then makes
        // up to three attempts; this method only logs a true result.
        if (!sessionIsOpen()) {
            boolean retrySendResponse = retrySend(httpMessage);
            if (retrySendResponse) {
                LOGGER.debug("Sending notification (after retry connection): " + message.getMethod() + " " + message.getResource() + " " + httpMessage.getProtocol());
            }
            return retrySendResponse;
        }

        // Resolves to the private send(AgentMessage) overload, which checks the session again
        // before calling doSend.
        boolean sendResponse = send(httpMessage);
        if (sendResponse) {
            LOGGER.debug("Sending notification: " + message.getMethod() + " " + message.getResource());
        }
        return sendResponse;
    }

    /**
     * Handles a binary frame. A payload starting with HTTP is a response to something the agent
     * sent and goes to the authorization service; anything else is treated as an incoming request.
     */
    public void onMessageReceived(byte[] payload) {
        // The first four bytes tell an HTTP response apart from an incoming request
        String protocol = new String(Arrays.copyOfRange(payload, 0, 4));
        if ("HTTP".equals(protocol)) {
            try {
                // When this response authorizes the channel and incoming requests were already
                // enabled, the startup notification is sent again through enableIncomingRequests.
                boolean authorized = authorizationService.authorize(new WSResponseParser(payload).parse());
                if (authorized && muleStarted.get()) {
                    enableIncomingRequests();
                }
            } catch (IOException e) {
                LOGGER.debug(e);
            }
        } else {
            try {
                traceMessage("Receiving", payload);
                processRequest(new WSRequestParser(payload));
            } catch (ProtocolException e) {
                // Parse failures are answered with a 500 carrying a null message id, because no
                // request id could be read.
                sendError(null,"Message could not be parsed");
            } catch (IOException e) {
                sendError(null, "Message could not be parsed");
            }
        }
    }

    /**
     * Text-frame counterpart of the binary handler. Here a frame counts as a response only when it
     * begins with HTTP/1.1, a stricter test than the four-character check on binary frames.
     */
    public void onMessageReceived(String data) {
        if (isResponseMessage(data)) {
            try {
                boolean authorized = authorizationService.authorize(new WSResponseParser(data).parse());
                if (authorized && muleStarted.get()) {
                    enableIncomingRequests();
                }
            } catch (IOException e) {
                LOGGER.debug(e);
            }
        } else {

            try {
                traceMessage("Receiving string", data != null ? data.getBytes() : new byte[0]);
                processRequest(new WSRequestParser(data));
            } catch (ProtocolException e) {
                sendError(null,"Message could not be parsed");
            } catch (IOException e) {
                sendError(null, "Message could not be parsed");
            }
        }
    }

    /**
     * True only when a session exists, the session is open, and the authorization service reports
     * the channel authorized.
     */
    public boolean isConnected() {
        return wsSession != null && wsSession.isOpen() && authorizationService.isCommunicationAuthorized();
    }

    /**
     * With an enabled handshake configuration, the service is built around the current wsSession
     * and asked to authorize immediately, so setWSSession must have run first. Otherwise a
     * NullAuthorizationService is used.
     */
    public void createAuthorizationService() {
        LOGGER.debug("Instantiating authorization service.");
        if (handshake != null && handshake.isEnabled()) {
            authorizationService = new HandshakeAuthorizationService(administrationService, dateService, wsSession, handshake);
            authorizationService.authorizeCommunication();
        } else {
            LOGGER.debug("No handshake service found, using NullAuthorizationService.");

            authorizationService = new NullAuthorizationService();
        }
    }

    public void unAuthorizeCommunication() {
        LOGGER.debug("Unauthorizing WebSocket communication");
        if (authorizationService != null) {
            authorizationService.unAuthorizeCommunication();
        }
    }

    public boolean sessionIsOpen() {
        return wsSession != null && wsSession.isOpen();
    }

    /**
     * Loads the key and trust stores into the given context when a key store alias is configured,
     * and returns the trust manager factory. Both the key store password and the alias password
     * are decrypted by the administration service first. Without a security configuration or an
     * alias, it logs a warning and returns null, leaving the context untouched.
     */
    public TrustManagerFactory loadSSLContext(SSLContext sslContext) throws AgentInitializationException {
        if (security != null && security.getKeyStoreAlias() != null) {
            try {
                final char[] keystorePassword = administrationService.decrypt(security.getKeyStorePassword());
                // The trust store password is derived from the decrypted key store password, and
                // the public trust store is chosen unless the environment is on-premises.
                SSLContextLoader sslContextLoader = new SSLContextLoader.Builder(shouldUsePublicTrustStore(), FipsUtils.getKeystoreType())
                        .loadKeyStore(security.getKeyStoreFile(), keystorePassword, administrationService.decrypt(security.getKeyStoreAliasPassword()))
                        .loadTrustStore(security.getTrustStoreFile(), FipsUtils.getTrustStorePassword(keystorePassword))
                        .build();
                sslContextLoader.init(sslContext);
                return sslContextLoader.getTrustManagerFactory();
            } catch (KeyStoreException e) {
                LOGGER.error("Invalid KeyStore format. Your key store is not valid. Agent only support JKS KeyStore.", e);
                throw new AgentInitializationException(
                    "Invalid KeyStore format. Your key store is not valid. Agent only support JKS KeyStore.", e);
            } catch (CertificateException e) {
                LOGGER.error("Invalid certificate algorithm. Your key store is not valid. Agent only support JKS KeyStore.", e);
                throw new AgentInitializationException(
                    "Invalid certificate algorithm. Your key store is not valid. Agent only support JKS KeyStore.", e);
            } catch (NoSuchAlgorithmException e) {
                LOGGER.error("Invalid KeyStore algorithm. Your key store is not valid. Agent only support JKS KeyStore.", e);
                throw new AgentInitializationException(
                    "Invalid KeyStore algorithm. Your key store is not valid. Agent only support JKS KeyStore.", e);
            } catch (FileNotFoundException | KeyManagementException | UnrecoverableKeyException e) {
                LOGGER.error("Unable to read KeyStore/TrustStore file for web socket ssl connection", e);
                throw new AgentInitializationException("Unable to read KeyStore/TrustStore file for web socket ssl connection", e);
            } catch (IOException e) {
                LOGGER.error("Unable to read KeyStore/TrustStore file for web socket ssl connection", e);
                throw new AgentInitializationException("Unable to read KeyStore/TrustStore file for web socket ssl connection", e);
            } catch (AgentEncryptionException e) {
                LOGGER.error("Unable to decrypt the keystore password.", e);
                throw new AgentInitializationException("Unable to decrypt the keystore password.", e);
            }
        } else {
            LOGGER.warn("Web socket is starting without security");
            return null;
        }
    }

    public WSSession getWsSession() {
        return wsSession;
    }

    public void setWSSession(WSSession wsSession) {
        this.wsSession = wsSession;
    }

    /**
     * Dispatches a parsed request and writes the response back over the socket. The request is
     * dropped with no reply when the session is open but not authorized, and is only logged when
     * the session has already closed.
     */
    private void processRequest(WSRequestParser wsRequestParser) throws ProtocolException {
        AgentHttpRequest request = wsRequestParser.parse();

        if (sessionIsOpen()) {
            if (authorizationService.isCommunicationAuthorized()) {
                try {
                   LOGGER.debug("Received request " + request.getHeader(MESSAGE_ID_HEADER) + ": " + request.getMethod() + " " + request.getRequestURI() + " " + request.getProtocol());
                   AgentHttpResponse response = restMessageDispatcher.dispatch(request);
                   // Echoing Message-Id lets the receiver match this response to its request.
                   response.addHeader(MESSAGE_ID_HEADER, request.getHeader(MESSAGE_ID_HEADER));
                   // A status still at 0 means no handler set one, so the reply becomes 404 Not
                   // Found.
                   if (response.getStatus() == 0) {
                      response.setStatus(NOT_FOUND.getStatusCode());
                   }
                   if (send(response)) {
                      LOGGER.debug("Responding to request " + request.getHeader(MESSAGE_ID_HEADER) + " : "
                            + request.getProtocol() + " " + response.getStatus());
                   }
                } catch (Exception e) {
                   // Any dispatch or send failure becomes a 500 reply carrying the exception
                   // message under the request's Message-Id.
                   LOGGER.error("Sending error to request {} : {} {} {}", request.getHeader(MESSAGE_ID_HEADER),
                         request.getMethod(), request.getRequestURI(), request.getProtocol(), e);
                   sendError(request.getHeader(MESSAGE_ID_HEADER), e.getMessage());
                }
            }
        } else {
            LOGGER.error("Connection was lost after the message was received");
        }
    }

    /**
     * Builds and sends a 500 JSON reply. Gson encodes the text as a JSON string, so the input bad
     * yields {"message":"bad"} with any quotes escaped, and a null message gives {"message":null}.
     * Failures here are only logged, because there is no other channel to report them on.
     */
    private void sendError(String messageId, String errorMessage) {
        try {
            AgentHttpResponse errorResponse = new AgentHttpResponse();
            errorResponse.setStatus(INTERNAL_SERVER_ERROR.getStatusCode());
            errorResponse.setContentType(MediaType.APPLICATION_JSON);
            errorResponse.getWriter().print("{\"message\":" + new Gson().toJson(errorMessage) + "}");
            errorResponse.addHeader(MESSAGE_ID_HEADER, messageId);
            if (send(errorResponse)) {
                LOGGER.debug("Responding to request " + messageId + " : " + errorResponse.getProtocol() + " " + errorResponse.getStatus());
            }
        } catch (Exception e) {
            LOGGER.error("Error occurred and cannot be notified to console");
            LOGGER.debug(e);
        }
    }

    /**
     * Used only for text frames; it matches the status-line prefix that a response carries and a
     * request does not.
     */
    private boolean isResponseMessage(String data) {
        return data.startsWith(HTTP_PROTOCOL_VERSION);
    }

    /**
     * Reconnects through retrySend when the session is closed and otherwise writes directly;
     * doSend still throws InsecureTransportException if the channel is unauthorized.
     */
    private boolean send(AgentMessage serialisedMessage) throws IOException, InsecureTransportException {
        if(!sessionIsOpen()) {
            return retrySend(serialisedMessage);
        } else {
            return doSend(serialisedMessage);
        }
    }


    private boolean isEnabled() {
        return enabled;
    }

    /**
     * Builds the startup POST to the resource startup. The body map comes from the handshake
     * configuration when it has one and is otherwise a new map; domains and addresses are added to
     * it as JSON strings before sending.
     */
    private void initialiseKeepAliveService() throws IOException, InsecureTransportException {
        LOGGER.debug("Creating Startup request.");
        Request request = new Request();
        request.setMethod("POST");
        request.setResource("startup");
        Map<String, String> body;
        if (handshake != null && handshake.getBody() != null) {
            body = handshake.getBody();
        } else {
            body = new HashMap<>();
        }

        Gson gson = new Gson();
        body.put("domains", gson.toJson(domainService.listDomains()));
        body.put("addresses", gson.toJson(administrationService.listAddresses()));
        request.setBody(body);
        send(request);
    }

    /**
     * True for any environment other than the on-premises value, including a null environment.
     */
    private boolean shouldUsePublicTrustStore() {
        if(environment != null && environment.equals(RuntimeEnvironment.ON_PREM.getValue())) {
            return false;
        }
        return true;
    }

    /**
     * Creates the service only on first use, handing it this channel.
     */
    private KeepAliveService getKeepAliveService() {
        return keepAliveService != null ? keepAliveService : new KeepAliveService(this);
    }

    /**
     * Closes the session only if it exists and is still open, so stop can run on a channel that
     * never connected.
     */
    private void closeSession() throws IOException {
        if (wsSession != null && wsSession.isOpen()) {
            wsSession.close();
        }
    }

    /**
     * Reconnects, reauthorizes, and then tries delivery up to MAX_RETRY times. It returns false
     * when reconnecting throws, when there is no authorization service, or when every attempt is
     * refused as unauthorized. An IOException from the write is not caught and leaves the loop.
     */
    private boolean retrySend(AgentMessage message) throws IOException {

      if (checkedConnect()) {

        if (authorizationService != null) {
          authorizationService.authorizeCommunication();
        } else {
          return false;
        }

        boolean retrySuccessful = false;
        int i = 0;
        while (i < MAX_RETRY && !retrySuccessful) {
          try {
            try {
              doSend(message);
              retrySuccessful = true;
            } catch (InsecureTransportException e) {
              // Waits 800 ms after an unauthorized refusal so an authorizing response can arrive
              // before the next attempt.
              Thread.sleep(RETRY_WAIT_TIME);
            }
          } catch (InterruptedException e) {
            LOGGER.error(
                "Current thread was interrupted, while it was retrying the message delivery");
            LOGGER.debug(e);
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
          }
          i++;
        }

        if (retrySuccessful) {
            return true;
        }

        LOGGER.debug("The external service is unreachable, the message will be dismissed");
      }

      return false;

    }

    /**
     * The only place bytes reach the session. It refuses to write before authorization, which is
     * what makes retrySend wait and retry.
     */
    private boolean doSend(AgentMessage message) throws IOException, InsecureTransportException {
        if (authorizationService != null && authorizationService.isCommunicationAuthorized()) {
            traceMessage("Sending", message.asByteArray());
            wsSession.sendBytes(message.asByteArray());
            return true;
        } else {
            throw new InsecureTransportException("The Web socket channel is not authorized yet");
        }
    }

    /**
     * Returns at once unless tracing is on. The payload is decoded with the platform default
     * charset just for the containment check and the log lines.
     */
    private void traceMessage(String action, byte[] message) {
        if (!isTraceWSEnabled) {
            return;
        }

        String messageAsString = new String(message);

        if (messageAsString.contains(DISPLAYABLE_MSG_CONTENT)) {
            LOGGER.info("\r\n");
            LOGGER.info("*************************** {} message start", action);
            LOGGER.info(messageAsString);
            LOGGER.info("*************************** {} message end", action);
        }
    }

    /**
     * Turns any connect failure into false so retrySend can give up quietly.
     */
    private boolean checkedConnect() {
        try {
            connect(serverURI);
            return true;
        } catch (Exception e) {
            LOGGER.debug("Error when trying to reconnect", e);
            return false;
        }
    }

    /**
     * Delegates to the connection built in initialise, passing the administration service along.
     */
    private void connect(URI serverURI) {
        wsConnection.connect(serverURI, administrationService);
    }


}
