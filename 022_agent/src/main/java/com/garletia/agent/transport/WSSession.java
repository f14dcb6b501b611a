package com.garletia.agent.transport;

import java.io.IOException;

import org.asynchttpclient.ws.WebSocket;

public class WSSession {
    private volatile WebSocket webSocket;

    public WSSession(WebSocket webSocket) {
        this.webSocket = webSocket;
    }


    public void sendString(String s) throws IOException {
        // Strings go out as binary frames, encoded with the platform default charset.
        webSocket.sendBinaryFrame(s.getBytes());

    }

    public void sendBytes(byte[] bytes) throws IOException {
        webSocket.sendBinaryFrame(bytes);
    }

    public boolean isOpen() {
        return webSocket != null && webSocket.isOpen();
    }

    /**
     * Sends a close frame and drops the reference. isOpen then returns false, and sends fail with a
     * NullPointerException.
     */
    public void close() {
        WebSocket ws = webSocket;
        webSocket = null;
        if (ws != null) {
            ws.sendCloseFrame();
        }
    }

}
