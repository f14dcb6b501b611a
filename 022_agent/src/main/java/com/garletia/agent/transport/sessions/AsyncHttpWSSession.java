package com.garletia.agent.transport.sessions;

import org.asynchttpclient.ws.WebSocket;

public class AsyncHttpWSSession implements WSSession
{

    /**
     * Volatile so a close on one thread is seen by isOpen on another.
     */
    private volatile WebSocket webSocket;

    public AsyncHttpWSSession(WebSocket webSocket)
    {
        this.webSocket = webSocket;
    }

    @Override
    public boolean isOpen()
    {
        return webSocket != null && webSocket.isOpen();
    }

    @Override
    public void close()
    {
        // Only drops the reference; isOpen then returns false.
        this.webSocket = null;
    }

    @Override
    public void sendString(String s)
    {
        this.webSocket.sendBinaryFrame(s.getBytes());
    }

    @Override
    public void sendBytes(byte[] s)
    {
        this.webSocket.sendBinaryFrame(s);
    }

}
