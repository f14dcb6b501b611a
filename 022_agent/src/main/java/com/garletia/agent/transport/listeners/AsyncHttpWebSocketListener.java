/*
 * Joins async-http-client socket callbacks with the session-open query, adding no members.
 */
package com.garletia.agent.transport.listeners;

import org.asynchttpclient.ws.WebSocketListener;

public interface AsyncHttpWebSocketListener extends WebSocketListener, SessionAwareWebSocketListener
{

}
