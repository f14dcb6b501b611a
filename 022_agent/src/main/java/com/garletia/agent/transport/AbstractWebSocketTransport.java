/*
 * Base class for a WebSocket client transport that also serves as the listener for its own socket.
 * doInitialise builds a TLS 1.2 context, which the subclass fills in, plus an optional proxy and
 * an AsyncHttpClient, and wraps the client in a WSConnection. connect then hands the URI to that
 * connection. onOpen stores the socket and a WSSession, then calls createAuthorizationService.
 * Text and binary frames both go to the onMessageReceived overloads, and close or error calls
 * unAuthorizeCommunication. Callbacks write webSocket and wsSession on client threads while
 * WSConnectionThread polls isSessionOpen, hence the volatile fields.
 */
package com.garletia.agent.transport;

import com.garletia.agent.configuration.common.ProxyConfiguration;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.util.concurrent.DefaultEventExecutor;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.AsyncHttpClientConfig;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.proxy.ProxyServer;
import org.asynchttpclient.ws.WebSocket;
import org.asynchttpclient.ws.WebSocketListener;

public abstract class AbstractWebSocketTransport implements WebSocketListener {

    /**
     * Integer.MAX_VALUE as the frame limit means the client rejects no incoming frame for its
     * size.
     */
    private static final int WEBSOCKET_MAX_FRAME_SIZE = Integer.MAX_VALUE;

    /**
     * Configure Logger
     */
    private static final Logger LOGGER = LogManager.getLogger(AbstractWebSocketTransport.class);
    /**
     * Assigned only in doInitialise, so doInitialise must run before connect.
     */
    protected WSConnection wsConnection;
    /**
     * Set in onOpen and cleared in onClose; isSessionOpen reads it from the connecting thread.
     */
    private volatile WebSocket webSocket;
    private volatile WSSession wsSession;


    protected void connect(URI serverURI) throws IOException, InterruptedException, ExecutionException, TimeoutException {
        wsConnection.connect(serverURI);
    }

    protected void doInitialise(ProxyConfiguration proxyConfiguration) throws Exception {

        // The context is handed to loadSSLContext uninitialised, so the subclass must initialise
        // it with its keys and trust material.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

        loadSSLContext(sslContext);

        ProxyServer proxyServer = null;

        // A proxy is used only when both host and port are set; if user or password is missing, an
        // unauthenticated proxy is built.
        if (proxyConfiguration != null && proxyConfiguration.getHost() != null && proxyConfiguration.getPort() != null) {

            // A host written with a scheme is reduced to its host part. A bare name such as
            // proxyhost parses as a relative URI with a null scheme and host, so the raw string is
            // kept.
            URI uri = URI.create(proxyConfiguration.getHost());

            String host = uri.getHost();

            String scheme = uri.getScheme();

            if (scheme == null) {
                host = proxyConfiguration.getHost();
            }

            if (proxyConfiguration.getUser() != null && proxyConfiguration.getPassword() != null) {
                proxyServer = new ProxyServer.Builder(host, proxyConfiguration.getPort())
                            .setRealm(Dsl.basicAuthRealm(proxyConfiguration.getUser(), proxyConfiguration.getPassword()).build())
                            .build();
            } else {
                proxyServer = new ProxyServer.Builder(host, proxyConfiguration.getPort()).build();
            }
        }

        // Optional.ofNullable lets createWebSocketClient skip the proxy setting when none was
        // built.
        AsyncHttpClientConfig asyncHttpClientBuilder = createWebSocketClient(sslContext, Optional.ofNullable(proxyServer));
        AsyncHttpClient client = new DefaultAsyncHttpClient(asyncHttpClientBuilder);
        wsConnection = new WSConnection(client, this);
    }


    private AsyncHttpClientConfig createWebSocketClient(SSLContext sslContext, Optional<ProxyServer> proxyServer) {

        DefaultAsyncHttpClientConfig.Builder asyncHttpClientBuilder = new DefaultAsyncHttpClientConfig.Builder()
            .setSslContext(NettySslContextBuilder.newInstance(sslContext).build())
            .setWebSocketMaxFrameSize(WEBSOCKET_MAX_FRAME_SIZE)
            .addChannelOption(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
            .setWsAdditionalChannelInitializer(channel -> {
                //Inbound message handling doesn't takes place in a IO thread so it's safe to perform blocking processing there
                EventExecutorGroup webSocketInboundExecutor = new DefaultEventExecutor(r -> new Thread(r, "WebSocketInboundExecutor"));
                // Each channel gets its own single-thread executor, and the "ahc-ws" handler is
                // moved onto it so listener callbacks run off the channel's event loop.
                ChannelPipeline pipeline = channel.pipeline();
                ChannelHandler channelHandler = pipeline.get("ahc-ws");
                // The handler is fetched before removal because remove drops it; re-adding it
                // under the same name keeps name-based lookups working.
                pipeline.remove("ahc-ws");
                pipeline.addLast(webSocketInboundExecutor, "ahc-ws", channelHandler);
                // Shutting the executor down when the channel closes stops its thread from
                // outliving the connection.
                channel.closeFuture().addListener(future -> webSocketInboundExecutor.shutdownGracefully());
            });

        proxyServer.ifPresent(asyncHttpClientBuilder::setProxyServer);

        return asyncHttpClientBuilder.build();
    }


    /**
     * wsSession is null until the first onOpen, so the null check covers a close before any
     * connection.
     */
    protected void closeSession() throws IOException {
        if (wsSession != null && wsSession.isOpen()) {
            wsSession.close();
        }
    }

    /**
     * WSConnectionThread keeps retrying until this returns true.
     */
    protected boolean isSessionOpen() {
        return webSocket != null && webSocket.isOpen();
    }

    @Override
    public void onOpen(WebSocket webSocket) {
        LOGGER.info("Opening Mule Agent WebSocket");
        // The socket and session are stored before createAuthorizationService, so the subclass can
        // already reach them through getWSSession.
        this.webSocket = webSocket;
        wsSession = new WSSession(webSocket);
        createAuthorizationService();
        LOGGER.info("Mule Agent WebSocket opened");
    }

    protected WSSession getWSSession() {
        return wsSession;
    }

    @Override
    public void onBinaryFrame(byte[] payload, boolean finalFragment, int rsv) {
        onMessageReceived(payload);
    }

    @Override
    public void onTextFrame(String payload, boolean finalFragment, int rsv) {
        onMessageReceived(payload);
    }

    @Override
    public void onClose(WebSocket websocket, int code, String reason) {
        LOGGER.info("Closing Mule Agent WebSocket - Close Code: {} - Close Reason: {}", code, reason);
        // Clearing the socket first makes isSessionOpen false before the session is closed and
        // communication is unauthorised.
        this.webSocket = null;
        this.wsSession.close();
        unAuthorizeCommunication();
        LOGGER.info("Mule Agent WebSocket closed");
    }

    @Override
    public void onError(Throwable t) {
        // The root cause is logged at info and the full throwable only at debug; the socket
        // reference is left as it is.
        LOGGER.info("WebSocket connection error: {}", ExceptionUtils.getRootCauseMessage(t));
        LOGGER.debug(t);
        unAuthorizeCommunication();
    }

    /**
     * Binary frames arrive here and text frames at the String overload, whatever their fragment
     * flags.
     */
    protected abstract void onMessageReceived(byte[] payload);

    protected abstract void createAuthorizationService();

    protected abstract void loadSSLContext(SSLContext sslContext) throws Exception;

    protected abstract void unAuthorizeCommunication();

    protected abstract void onMessageReceived(String message);
}
