/*
 * Adapts OkHttp WebSocket events to the communication service and tracks a connection-attempt
 * flag. The caller sets the flag through startConnectionAttempt, and it is cleared on open or on
 * failure. An open installs a new session and authorization service. Closing and failure share
 * closeSession, which closes the current session and withdraws authorization.
 */
package com.garletia.agent.transport.handlers;

import com.garletia.agent.transport.WebSocketCommunicationService;
import com.garletia.agent.transport.listeners.OkHttpWebSocketListener;
import com.garletia.agent.transport.sessions.OkHttpWSSession;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Passes the OkHttp WebSocket callbacks on to the communication service, and tracks whether a
 * connection attempt is still waiting for its outcome.
 */
public class OkHttpWebSocketHandler extends OkHttpWebSocketListener {

  private static final Logger LOGGER = LogManager.getLogger(OkHttpWebSocketHandler.class);

  private final WebSocketCommunicationService service;
  /**
   * Atomic because OkHttp calls back on its own threads, while the attempt is started and checked
   * elsewhere.
   */
  private final AtomicBoolean connectionAttemptInProgress = new AtomicBoolean(false);

  public OkHttpWebSocketHandler(WebSocketCommunicationService service) {
    this.service = service;
  }

  @Override
  public void onOpen(WebSocket webSocket, Response response) {
    LOGGER.info("Opening Mule Agent WebSocket");
    service.setWSSession(new OkHttpWSSession(webSocket));
    service.createAuthorizationService();
    // The attempt ends only after the session and authorization service are in place, so a caller
    // that sees the flag cleared finds them set.
    endConnectionAttempt();
    LOGGER.info("Mule Agent WebSocket opened");
  }

  @Override
  public void onMessage(WebSocket webSocket, ByteString bytes) {
    // ByteString is copied into a byte array for the service.
    service.onMessageReceived(bytes.toByteArray());
  }

  @Override
  public void onMessage(WebSocket webSocket, String text) {
    service.onMessageReceived(text);
  }

  @Override
  public void onClosing(WebSocket webSocket, int code, String reason) {
    // Reacts as soon as the remote side starts closing, without waiting for the closed callback.
    LOGGER.info("Closing Mule Agent WebSocket - Close Code: {} - Close Reason: {}", code, reason);
    closeSession();
  }

  @Override
  public void onFailure(WebSocket webSocket, Throwable t, Response response) {
    LOGGER.info("WebSocket connection error: {}", ExceptionUtils.getRootCauseMessage(t));
    LOGGER.debug(t);
    // A failure ends the attempt, clearing the flag that isConnectionAttemptInProgress reports. It
    // also drops the session and authorization.
    endConnectionAttempt();
    closeSession();
  }

  @Override
  public boolean isSessionOpen() {
    return service.sessionIsOpen();
  }

  @Override
  public boolean isConnectionAttemptInProgress() {
    return connectionAttemptInProgress.get();
  }

  @Override
  public void startConnectionAttempt() {
    connectionAttemptInProgress.set(true);
  }

  @Override
  public void endConnectionAttempt() {
    connectionAttemptInProgress.set(false);
  }

  /**
   * Shared by onClosing and onFailure. The null check covers a failure that happens before any
   * open, when no session exists yet.
   */
  private void closeSession() {
    if (service.getWsSession() != null) {
      service.getWsSession().close();
    }
    service.unAuthorizeCommunication();
  }
}
