/*
 * Wraps an async-http-client WebSocket as a WSSession, sending both strings and bytes as binary
 * frames; the volatile reference, cleared by close, marks the session as ended.
 */
package com.garletia.agent.transport.sessions;

import org.asynchttpclient.ws.WebSocket;

public class AsyncHttpWSSession implements WSSession
{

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
        // Sends a close frame and drops the reference; isOpen then returns false.
        WebSocket ws = this.webSocket;
        // Clearing the field before sending means a later close call finds null and sends no
        // second frame.
        this.webSocket = null;
        if (ws != null)
        {
            ws.sendCloseFrame();
        }
    }

    @Override
    public void sendString(String s)
    {
        // Strings go out as binary frames using the platform default charset; after close the
        // field is null, so this throws NullPointerException.
        this.webSocket.sendBinaryFrame(s.getBytes());
    }

    @Override
    public void sendBytes(byte[] bytes)
    {
        this.webSocket.sendBinaryFrame(bytes);
    }

}
