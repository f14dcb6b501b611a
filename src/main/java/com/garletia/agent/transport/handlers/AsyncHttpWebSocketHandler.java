/*
 * Adapts AsyncHttpClient WebSocket events to the communication service. An open installs a new
 * session wrapper and a new authorization service. A close or an error withdraws authorization,
 * and a close also closes the current session. Incoming frames go straight to onMessageReceived.
 */
package com.garletia.agent.transport.handlers;

import com.garletia.agent.transport.WebSocketCommunicationService;
import com.garletia.agent.transport.listeners.AsyncHttpWebSocketListener;
import com.garletia.agent.transport.sessions.AsyncHttpWSSession;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.asynchttpclient.ws.WebSocket;

/**
 * Passes the AsyncHttpClient WebSocket callbacks on to the communication service.
 */
public class AsyncHttpWebSocketHandler implements AsyncHttpWebSocketListener {

  private static final Logger LOGGER = LogManager.getLogger(AsyncHttpWebSocketHandler.class);

  private final WebSocketCommunicationService service;

  public AsyncHttpWebSocketHandler(WebSocketCommunicationService service) {
    this.service = service;
  }

  @Override
  public void onOpen(WebSocket webSocket) {
    LOGGER.info("Opening Mule Agent WebSocket");
    // Each open replaces the service's session and then creates its authorization service, in that
    // order.
    service.setWSSession(new AsyncHttpWSSession(webSocket));
    service.createAuthorizationService();
    LOGGER.info("Mule Agent WebSocket opened");
  }

  @Override
  public void onClose(WebSocket webSocket, int code, String reason) {
    LOGGER.info("Closing Mule Agent WebSocket - Close Code: {} - Close Reason: {}", code, reason);
    // The null check covers a close that arrives when no session was ever set.
    if (service.getWsSession() != null) {
      service.getWsSession().close();
    }
    // Authorization is withdrawn on every close, so the next open must authorize again.
    service.unAuthorizeCommunication();
  }

  @Override
  public void onError(Throwable t) {
    // Only the root cause is logged at info level; the full throwable is logged at debug.
    LOGGER.info("WebSocket connection error: {}", ExceptionUtils.getRootCauseMessage(t));
    LOGGER.debug(t);
    service.unAuthorizeCommunication();
  }

  @Override
  public void onBinaryFrame(byte[] payload, boolean finalFragment, int rsv) {
    // The fragment flags are ignored, so each frame is passed on as one complete message, whether
    // binary or text.
    service.onMessageReceived(payload);
  }

  @Override
  public void onTextFrame(String payload, boolean finalFragment, int rsv) {
    service.onMessageReceived(payload);
  }

  @Override
  public boolean isSessionOpen() {
    return service.sessionIsOpen();
  }
}
