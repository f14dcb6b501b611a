/*
 * Turns a raw HTTP response message into an AgentHttpResponse. An HttpCore client connection with
 * a 500-byte buffer is bound to the in-memory socket, then parse reads the status line and headers
 * and attaches the body.
 */
package com.garletia.agent.dispatch;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.impl.DefaultBHttpClientConnection;

/**
 * Parses raw WebSocket messages, and converts them to {@link AgentHttpResponse}s.
 */
public class WSResponseParser extends WSMessageParser<AgentHttpResponse> {

    private final DefaultBHttpClientConnection clientConnection = new DefaultBHttpClientConnection(500);

    public WSResponseParser(String message) throws IOException {
        super(message);
        clientConnection.bind(socket);
    }

    public WSResponseParser(byte[] message) throws IOException {
        super(message);
        clientConnection.bind(socket);
    }

    @Override
    public AgentHttpResponse parse() {
        try {
            HttpResponse httpResponse = clientConnection.receiveResponseHeader();
            // The entity is attached for every response, whatever its status code.
            clientConnection.receiveResponseEntity(httpResponse);
            return new AgentHttpResponse(httpResponse);
        } catch (IOException e) {
            // Input and HTTP failures both come out as RuntimeException, so parse declares no
            // checked exception.
            throw new RuntimeException(e);
        } catch (HttpException e) {
            throw new RuntimeException(e);
        }
    }

}
