/*
 * Picks how an authentication proxy client is built. Each constant builds its own HTTP client from
 * the proxy auth configuration and the SSL context, then wraps it in the matching client class
 * with the given endpoint and ObjectMapper. Callers choose a constant and call create once per
 * client they need.
 */
package com.garletia.agent.util.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.agent.clients.AuthenticationProxyClient;
import com.garletia.agent.ssl.SSLContextLoader;
import com.garletia.agent.util.client.okhttp.HTTPSUtils;
import com.garletia.transport.security.proxy.ProxyAuthConfiguration;

import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;

import org.asynchttpclient.AsyncHttpClient;

/**
 * Enum defining the strategy for the creation of authentication proxy clients.
 */
enum AuthenticationProxyFactoryStrategy {

  /**
   * Hands the SSL context and proxy configuration to the shared helper, so no trust manager is
   * used and the loader argument is ignored here.
   */
  CLIENT_ASYNCHTTP {
    @Override
    AuthenticationProxyClient create(URI endpoint, ProxyAuthConfiguration proxyAuthConfiguration, SSLContext sslContext,
                                     SSLContextLoader sslContextLoader, ObjectMapper objectMapper)
        throws URISyntaxException {
      final AsyncHttpClient client = DefaultAuthenticationProxyUtil.buildAsyncHttpClient(sslContext, proxyAuthConfiguration);
      return new DefaultAuthenticationProxyClient(endpoint, client, objectMapper);
    }
  },
  /**
   * Builds an OkHttp-backed client whose mutual TLS is set up after the base client exists.
   */
  CLIENT_OKHTTP {
    @Override
    AuthenticationProxyClient create(URI endpoint, ProxyAuthConfiguration proxyAuthConfiguration, SSLContext sslContext,
                                     SSLContextLoader sslContextLoader, ObjectMapper objectMapper) {
      OkHttpClient client = HTTPSUtils.buildHttpClient(proxyAuthConfiguration);
      // Replaces the first client with one that uses the SSL context plus the loader's trust
      // manager factory, so the loader must not be null for this constant.
      client = HTTPSUtils.configureMutualTlsInHttpClient(client, sslContext, sslContextLoader.getTrustManagerFactory());
      return new KerberosAuthenticationProxyClient(endpoint, client, objectMapper);
    }
  };

  /**
   * Only the async constant declares URISyntaxException, but callers must handle it for both
   * because the abstract signature declares it.
   */
  abstract AuthenticationProxyClient create(URI endpoint, ProxyAuthConfiguration proxyAuthConfiguration, SSLContext sslContext,
                                            SSLContextLoader sslContextLoader, ObjectMapper objectMapper)
      throws URISyntaxException;
}
