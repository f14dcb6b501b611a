/*
 * Turns a raw HTTP request message into an AgentHttpRequest. An HttpCore server connection is
 * bound to the in-memory socket, then parse reads the request head and, when the request can carry
 * one, the body. A custom request factory picks the request class from the method. POST, PUT,
 * PATCH and DELETE get entity-enclosing requests, GET, HEAD, OPTIONS, TRACE and CONNECT get plain
 * ones, and any other method is rejected.
 */
package com.garletia.agent.dispatch;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.ProtocolException;
import org.apache.http.RequestLine;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.impl.DefaultHttpRequestFactory;
import org.apache.http.impl.io.DefaultHttpRequestParserFactory;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.util.Args;

/**
 * Parses raw WebSocket messages, and converts them to {@link AgentHttpRequest}s.
 */
public class WSRequestParser extends WSMessageParser<AgentHttpRequest> {

    /**
     * Buffer size and fragment size hint are both 500; the null arguments leave those settings to
     * the library. Field initialisers run after the superclass constructor and before the rest of
     * this class's constructor body, so socket exists and this connection exists when bind is
     * called.
     */
    private DefaultBHttpServerConnection serverConnection =
            new DefaultBHttpServerConnection(500, 500, null, null, null, null, null,
                    new DefaultHttpRequestParserFactory(null, new WSHttpRequestParser()), null);

    public WSRequestParser(String requestAsString) throws IOException {
        super(requestAsString);
        serverConnection.bind(socket);
    }

    public WSRequestParser(byte[] requestAsBytes) throws IOException {
        super(requestAsBytes);
        serverConnection.bind(socket);
    }

    @Override
    public AgentHttpRequest parse() throws ProtocolException {
        try {
            // Parses the request line and headers; the custom factory decides the class of the
            // returned request.
            HttpRequest httpRequest = serverConnection.receiveRequestHeader();
            // The body is read only for entity-enclosing requests, which by the factory rules
            // means POST, PUT, PATCH or DELETE.
            if (httpRequest instanceof HttpEntityEnclosingRequest) {
                serverConnection.receiveRequestEntity((HttpEntityEnclosingRequest) httpRequest);
            }
            return new AgentHttpRequest(httpRequest);
        } catch (ProtocolException pe) {
            // ProtocolException extends HttpException, so its catch must come before the
            // HttpException catch for it to be rethrown as a checked exception. All other failures
            // are wrapped in RuntimeException.
            throw pe;
        } catch (IOException ie) {
            throw new RuntimeException(ie);
        } catch (HttpException he) {
            throw new RuntimeException(he);
        }
    }

    /**
     * Based on {@link DefaultHttpRequestFactory}, but treats PATCH and DELETE as entity enclosing requests.
     */
    private class WSHttpRequestParser extends DefaultHttpRequestFactory {

        /**
         * DELETE is in both lists; because this list is checked first, DELETE always becomes an
         * entity-enclosing request.
         */
        private final List<String> enclosingMethods = Arrays.asList("POST", "PUT", "PATCH", "DELETE");

        private final List<String> acceptedMethods = Arrays.asList(
                "GET", "HEAD", "OPTIONS", "DELETE", "TRACE", "CONNECT");

        @Override
        public HttpRequest newHttpRequest(final RequestLine requestline)
                throws MethodNotSupportedException {
            Args.notNull(requestline, "Request line");
            String method = requestline.getMethod();

            // Matching is exact and case-sensitive: "PATCH" gives an entity-enclosing request,
            // "GET" a plain one, and "post" or "FOO" throws MethodNotSupportedException.
            if (enclosingMethods.contains(method)) {
                return new BasicHttpEntityEnclosingRequest(requestline);
            } else if (acceptedMethods.contains(method)) {
                return new BasicHttpRequest(requestline);
            }
            throw new MethodNotSupportedException(method + " method not supported");
        }

        @Override
        public HttpRequest newHttpRequest(String method, String uri)
                throws MethodNotSupportedException {
            // Applies the same rules as the request-line overload to a method and URI given
            // separately.
            if (enclosingMethods.contains(method)) {
                return new BasicHttpEntityEnclosingRequest(method, uri);
            } else if (acceptedMethods.contains(method)) {
                return new BasicHttpRequest(method, uri);
            }
            throw new MethodNotSupportedException(method + " method not supported");
        }

    }

}
