/*
 * Lets a listener report whether its WebSocket session is open.
 */
package com.garletia.agent.transport.listeners;

public interface SessionAwareWebSocketListener
{

    boolean isSessionOpen();

}
