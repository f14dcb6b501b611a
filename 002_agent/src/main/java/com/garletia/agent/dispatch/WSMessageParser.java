/*
 * Base class for parsers that turn one complete raw HTTP message, given as a string or as bytes,
 * into a typed object. Each constructor wraps the message in an in-memory Socket subclass. Its
 * input stream yields the message bytes, and its output stream collects anything written to it.
 * Subclasses bind an HttpCore connection to this socket in their constructors and read the message
 * from it in parse.
 */
package com.garletia.agent.dispatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import org.apache.http.ProtocolException;

/**
 * Parses raw WebSocket messages, either {@link AgentHttpRequest}s or {@link AgentHttpResponse}s.
 */
public abstract class WSMessageParser<T> {

    /**
     * Created in the superclass constructor, so it already exists when subclass constructors bind
     * their connections to it.
     */
    protected WebSocket socket;

    public WSMessageParser(String message) throws IOException {
        socket = new WebSocket(message);
    }

    public WSMessageParser(byte[] message) throws IOException {
        socket = new WebSocket(message);
    }

    /**
     * Parse the message and return the generic specific type.
     */
    public abstract T parse() throws ProtocolException;

    protected class WebSocket extends Socket {

        private ByteArrayInputStream inputStream;
        private ByteArrayOutputStream byteArrayOutputStream;

        private WebSocket(String receivedMessage) {
            try {
                // Strings are encoded as UTF-8, which every JVM supports, so the catch branch is
                // not reached in practice.
                inputStream = new ByteArrayInputStream(receivedMessage.getBytes("utf-8"));
                byteArrayOutputStream = new ByteArrayOutputStream();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        public WebSocket(byte[] message) {
            inputStream = new ByteArrayInputStream(message);
            // Anything the bound connection writes goes into this buffer, so no bytes leave the
            // process.
            byteArrayOutputStream = new ByteArrayOutputStream();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return inputStream;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return byteArrayOutputStream;
        }
    }

}
