/*
 * Wraps an OkHttp WebSocket as a WSSession, sending strings and bytes as binary messages; openness
 * depends only on whether the volatile reference is still set.
 */
package com.garletia.agent.transport.sessions;

import okhttp3.WebSocket;

import okio.ByteString;

public class OkHttpWSSession implements WSSession
{

    private volatile WebSocket webSocket;

    public OkHttpWSSession(WebSocket webSocket)
    {
        this.webSocket = webSocket;
    }

    @Override
    public void sendString(String s)
    {
        webSocket.send(ByteString.of(s.getBytes()));
    }

    @Override
    public void sendBytes(byte[] bytes)
    {
        webSocket.send(ByteString.of(bytes));
    }

    @Override
    public boolean isOpen()
    {
        // True until close runs; the socket's own connection state is not checked.
        return webSocket != null;
    }

    @Override
    public void close()
    {
        try
        {
            // Code 1000 is the normal-closure status; any exception is swallowed so the reference
            // below is still cleared.
            webSocket.close(1000, null);
        }
        catch (Exception e)
        {
            // Do nothing
        }
        webSocket = null;
    }

}
