/*
 * Runs a three-state handshake with the console over a web-socket session.
 * authorizeCommunication() builds an HTTP-style request carrying agent and runtime details and a
 * fresh random Message-Id, sends it as bytes, and moves the state from UNAUTHORIZED to
 * AUTHORIZING. authorize() accepts only a response that arrives while AUTHORIZING and carries the
 * same Message-Id. It then sets AUTHORIZED on status 200, and also syncs DateService from the Date
 * header, or sets UNAUTHORIZED otherwise. unAuthorizeCommunication() resets the state so that a
 * new handshake can be sent. Every read and write of the state happens while holding this
 * instance's lock.
 */
package com.garletia.agent.services.security;

import com.google.gson.Gson;
import com.garletia.agent.dispatch.AgentHttpResponse;
import com.garletia.agent.dispatch.HandshakeConfiguration;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.DateService;
import com.garletia.agent.transport.sessions.WSSession;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;

/**
 * The handshake authorization service is in charge to authorize the web socket client to
 * send external messages to the Console trough the current web socket connection.
 * This authorization is necessary to validate that the connection will work
 * once it tries to receive for data. Regardless that the connection with the console
 * might be established, it might easily be dropped by unwanted proxies and firewalls that
 * might be in the middle.
 */
public class HandshakeAuthorizationService implements AuthorizationService {

    enum Status {
        AUTHORIZING, AUTHORIZED, UNAUTHORIZED
    }

    private static final Logger LOGGER = LogManager.getLogger(HandshakeAuthorizationService.class);
    private static final String HANDSHAKE_PATH = "handshake";
    /**
     * The format arguments are, in order: the message id, the body length in bytes, and the JSON
     * body. Headers are separated by "\n", and a blank line separates them from the body.
     */
    private static final String HANDSHAKE_REQUEST = "POST " + HANDSHAKE_PATH + " HTTP/1.1\nContent-Type: application/json"
                                                            + "\nMessage-Id: %s\naccept: application/json"
                                                            + "\nContent-length:%s\n\n%s";
    /**
     * The English locale lets day and month names parse the same way whatever the default locale
     * is. The formatter is used only inside the synchronized authorize().
     */
    private final DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    private Status handShakeStatus = Status.UNAUTHORIZED;
    protected String messageId = null;
    private final AdministrationService administrationService;
    private final Gson gson = new Gson();
    private final DateService dateService;
    private final WSSession session;
    private HandshakeConfiguration handshakeConfiguration;

    public HandshakeAuthorizationService(AdministrationService administrationService, DateService dateService,
                                         WSSession session, HandshakeConfiguration handshakeConfiguration) {
        this.administrationService = administrationService;
        this.dateService = dateService;
        this.session = session;
        this.handshakeConfiguration = handshakeConfiguration;
    }

    @Override
    public synchronized void authorizeCommunication() {
        try {
            LOGGER.debug("Beginning authorize communication handshake service.");
            // Returns without sending when a handshake is already pending or done, or when the
            // session is closed. Repeated calls therefore send at most one handshake until the
            // state is reset.
            if (!handShakeStatus.equals(Status.UNAUTHORIZED) || !session.isOpen()){
                return;
            }

            // The state is set before sending, so a response handled by authorize() finds
            // AUTHORIZING.
            handShakeStatus = Status.AUTHORIZING;
            // Each attempt gets a new UUID, so a response to an earlier attempt no longer matches
            // and is rejected.
            messageId = UUID.randomUUID().toString();
            Map<String,String> handshakeBody = new HashMap<String, String>();

            // Configured body entries go in first, so any of the fixed keys added below overwrite
            // entries with the same name.
            if (handshakeConfiguration != null && handshakeConfiguration.getBody() != null) {
                handshakeBody.putAll(handshakeConfiguration.getBody());
            }

            handshakeBody.put("agentVersion", administrationService.getAgentVersion());
            handshakeBody.put("muleVersion", administrationService.getMuleVersion());
            handshakeBody.put("gatewayVersion", administrationService.getGatewayVersion());
            handshakeBody.put("serverType", administrationService.getServerType().toString());
            // Nested values are JSON-encoded into strings, which keeps the body a flat map from
            // string to string.
            handshakeBody.put("addresses", this.gson.toJson(administrationService.listAddresses()));
            handshakeBody.put("timeZone", TimeZone.getDefault().getID());
            Map<String, Object> runtimeInformation = new HashMap<String, Object>();
            runtimeInformation.put("osInformation", administrationService.getOSInformation());
            runtimeInformation.put("jvmInformation", administrationService.getJavaInformation());
            runtimeInformation.put("muleLicenseExpirationDate", administrationService.getMuleLicenseExpirationDate());
            handshakeBody.put("runtimeInformation", this.gson.toJson(runtimeInformation));
            String content = this.gson.toJson(handshakeBody);
            // The length counts the bytes of the body in the default charset, which is the same
            // charset sendBytes receives through message.getBytes().
            String message = String.format(HANDSHAKE_REQUEST, messageId, content.getBytes().length, content);
            session.sendBytes(message.getBytes());
        } catch (IOException e) {
            LOGGER.error("The message to be sent for authorization has an invalid format, the connection will remain"
                    + "un authorized");
            // Setting the state back to UNAUTHORIZED lets the next authorizeCommunication() call
            // try again.
            handShakeStatus = Status.UNAUTHORIZED;
        }
    }

    @Override
    public synchronized boolean authorize(AgentHttpResponse response) {
        // A null response, a missing id, a mismatched id, or any state other than AUTHORIZING
        // returns false and leaves the state unchanged.
        if (!handShakeStatus.equals(Status.AUTHORIZING) || response == null || messageId == null
                || !messageId.equals(response.getHeader("Message-Id"))) {
            return false;
        } else if (Response.Status.OK.getStatusCode() == response.getStatus()) {
            handShakeStatus = Status.AUTHORIZED;
            LOGGER.info("WebSocket Client connection authorized");

            String date = response.getHeader("Date");
            try {
                if (StringUtil.isNotBlank(date)) {
                    Date parsedDate = dateFormat.parse(date);
                    dateService.sync(parsedDate);
                    LOGGER.debug("Retrieved date from server: '{}' - Calculated Local Date: '{}'.", parsedDate, dateService.getDate());
                }
            } catch (Throwable t) {
                LOGGER.warn("The date returned from the server has an error. Error: {}", ExceptionUtils.getRootCauseMessage(t));
                LOGGER.debug(t);
            }
            return true;
        } else {
            handShakeStatus = Status.UNAUTHORIZED;
            LOGGER.error("WebSocket Client connection refused by Console");
        }
        return false;
    }

    @Override
    public boolean isCommunicationAuthorized() {
        synchronized (this) {
            return handShakeStatus.equals(Status.AUTHORIZED);
        }
    }

    @Override
    public void unAuthorizeCommunication() {
        synchronized (this) {
            handShakeStatus = Status.UNAUTHORIZED;
        }
    }
}
