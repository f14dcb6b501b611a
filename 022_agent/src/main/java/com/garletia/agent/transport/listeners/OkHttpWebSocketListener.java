/*
 * Base for OkHttp socket listeners that report session state and expose hooks to mark a connection
 * attempt as started, ended or in progress.
 */
package com.garletia.agent.transport.listeners;

import okhttp3.WebSocketListener;

public abstract class OkHttpWebSocketListener extends WebSocketListener implements SessionAwareWebSocketListener
{

    public abstract boolean isConnectionAttemptInProgress();

    public abstract void startConnectionAttempt();

    public abstract void endConnectionAttempt();

}
