/*
 * Builds a WebSocket connection whose client library depends on the proxy settings: a valid
 * Kerberos proxy configuration gets an OkHttp client, and anything else gets an AsyncHttpClient.
 * Both paths create a TLSv1.2 SSLContext, pass it to the shared WebSocketCommunicationService's
 * loadSSLContext, and wrap the client with a handler bound to that same service. The
 * AsyncHttpClient path also derives an optional proxy server and moves inbound WebSocket frame
 * handling onto one dedicated thread.
 */
package com.garletia.agent.transport;

import com.garletia.agent.transport.connections.AsyncHttpWSConnection;
import com.garletia.agent.transport.connections.OkHttpWSConnection;
import com.garletia.agent.transport.connections.WSConnection;
import com.garletia.agent.transport.handlers.AsyncHttpWebSocketHandler;
import com.garletia.agent.transport.handlers.OkHttpWebSocketHandler;
import com.garletia.agent.util.client.okhttp.HTTPSUtils;
import com.garletia.transport.security.proxy.ProxyAuthConfiguration;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.util.concurrent.DefaultEventExecutor;
import io.netty.util.concurrent.EventExecutorGroup;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.AsyncHttpClientConfig;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.proxy.ProxyServer;

public class WSConnectionFactory {

  private static final Logger LOGGER = LogManager.getLogger(WSConnectionFactory.class);
  /**
   * Integer.MAX_VALUE lets AsyncHttpClient accept frames of any size an int can express.
   */
  private static final int WEBSOCKET_MAX_FRAME_SIZE = Integer.MAX_VALUE;
  public static final String TLS_VERSION = "TLSv1.2";
  private WebSocketCommunicationService webSocketCommunicationService;

  public WSConnectionFactory(WebSocketCommunicationService webSocketCommunicationService) {
    this.webSocketCommunicationService = webSocketCommunicationService;
  }

  public WSConnection createWSConnection(ProxyAuthConfiguration proxyAuthConfiguration) throws Exception {
    // proxyAuthConfiguration must not be null, because it is dereferenced here before either path
    // runs.
    if (proxyAuthConfiguration.isValidKerberosAuthConfiguration()) {
      return createOkHttpWSConnection(proxyAuthConfiguration);
    } else {
      return createAsyncHttpWSConnection(proxyAuthConfiguration);
    }
  }

  private OkHttpWSConnection createOkHttpWSConnection(ProxyAuthConfiguration proxyAuthConfiguration)
      throws Exception {
    LOGGER.debug(
        "Configuring Client with Kerberos Proxy for host: {}, port: {}, user: {}, krb5ConfigurationPath: {}, jaasConfigurationPath: {}",
        proxyAuthConfiguration.getHost(),
        proxyAuthConfiguration.getPort(),
        proxyAuthConfiguration.getUser(),
        proxyAuthConfiguration.getKrb5ConfigurationPath(),
        proxyAuthConfiguration.getJaasConfigurationPath());
    SSLContext sslContext = SSLContext.getInstance(TLS_VERSION);
    // The returned TrustManagerFactory is kept because the OkHttp path needs it for mutual TLS,
    // while the AsyncHttp path at 76 discards it.
    TrustManagerFactory trustManagerFactory = webSocketCommunicationService.loadSSLContext(sslContext);
    OkHttpClient wsClient = HTTPSUtils.buildWsClient(proxyAuthConfiguration);
    // The returned client replaces wsClient, so the TLS-configured client is the one wrapped in
    // the connection.
    wsClient = HTTPSUtils.configureMutualTlsInHttpClient(wsClient, sslContext, trustManagerFactory);
    OkHttpWebSocketHandler webSocketHandler = new OkHttpWebSocketHandler(webSocketCommunicationService);
    return new OkHttpWSConnection(wsClient, webSocketHandler);
  }

  private AsyncHttpWSConnection createAsyncHttpWSConnection(ProxyAuthConfiguration proxyAuthConfiguration)
      throws Exception {
    SSLContext sslContext = SSLContext.getInstance(TLS_VERSION);
    webSocketCommunicationService.loadSSLContext(sslContext);
    ProxyServer proxyServer = null;
    // A proxy is built only when both host and port are set; otherwise proxyServer stays null and
    // becomes Optional.empty, so no proxy is configured.
    if (proxyAuthConfiguration != null
        && proxyAuthConfiguration.getHost() != null
        && proxyAuthConfiguration.getPort() != null) {
      // URI.create throws IllegalArgumentException on malformed syntax. A scheme-qualified value
      // contributes only its host part, while a bare host name has no scheme, so the raw string is
      // used instead.
      URI uri = URI.create(proxyAuthConfiguration.getHost());
      String host = uri.getHost();
      String scheme = uri.getScheme();
      if (scheme == null) {
        host = proxyAuthConfiguration.getHost();
      }
      // Basic authentication is attached only when both user and password are present; either one
      // alone yields an unauthenticated proxy.
      if (proxyAuthConfiguration.getUser() != null
          && proxyAuthConfiguration.getPassword() != null) {
        proxyServer = new ProxyServer.Builder(host, proxyAuthConfiguration.getPort())
            .setRealm(Dsl.basicAuthRealm(proxyAuthConfiguration.getUser(), proxyAuthConfiguration.getPassword())
                .build())
            .build();
      } else {
        proxyServer = new ProxyServer.Builder(host, proxyAuthConfiguration.getPort())
            .build();
      }
    }

    // DefaultEventExecutor runs on a single thread, so inbound frames are processed one at a time
    // in arrival order, on a thread named WebSocketInboundExecutor.
    EventExecutorGroup webSocketInboundExecutor =
        new DefaultEventExecutor((ThreadFactory) runnable -> new Thread(runnable, "WebSocketInboundExecutor"));
    AsyncHttpClientConfig config =
        createWebSocketClient(sslContext, webSocketInboundExecutor, Optional.ofNullable(proxyServer));
    AsyncHttpClient client = new DefaultAsyncHttpClient(config);
    AsyncHttpWebSocketHandler webSocketHandler = new AsyncHttpWebSocketHandler(webSocketCommunicationService);
    // The proxy configuration is handed on unchanged to the connection.
    return new AsyncHttpWSConnection(client, webSocketHandler, proxyAuthConfiguration);
  }

  private AsyncHttpClientConfig createWebSocketClient(SSLContext sslContext,
                                                      EventExecutorGroup webSocketInboundExecutor,
                                                      Optional<ProxyServer> proxyServer) {
    // Buffers for these channels come from the unpooled allocator instead of the default one.
    DefaultAsyncHttpClientConfig.Builder asyncHttpClientBuilder = new DefaultAsyncHttpClientConfig.Builder()
        .setThreadPoolName("WebSocketAgent_AsyncHttpClient")
        .setSslContext(NettySslContextBuilder.newInstance(sslContext).build())
        .setWebSocketMaxFrameSize(WEBSOCKET_MAX_FRAME_SIZE)
        .addChannelOption(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
        .setWsAdditionalChannelInitializer(channel -> {
          // Re-register the websocket handler so inbound frames run on the dedicated executor
          ChannelPipeline pipeline = channel.pipeline();
          // The handler must be fetched before removal, since once removed it can no longer be
          // looked up by name.
          ChannelHandler channelHandler = pipeline.get("ahc-ws");
          pipeline.remove("ahc-ws");
          // Re-adding under the same name "ahc-ws" keeps name-based lookups working, now at the
          // end of the pipeline and bound to the dedicated executor.
          pipeline.addLast(webSocketInboundExecutor, "ahc-ws", channelHandler);
        });
    // setProxyServer is called only when a proxy was derived, so the builder's default stays in
    // place otherwise.
    proxyServer.ifPresent(asyncHttpClientBuilder::setProxyServer);
    return asyncHttpClientBuilder.build();
  }

}
