/*
 * Builds authentication proxy clients: each call loads the configured key material into a TLS
 * context, builds an async HTTP client on it with any configured proxy server, and wraps that with
 * the endpoint and mapper. Any failure is logged and rethrown unchecked.
 */
package com.garletia.agent.util.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.agent.clients.AuthenticationProxyClient;
import com.garletia.agent.clients.AuthenticationProxyFactory;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.common.AuthenticationProxyConfiguration;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.asynchttpclient.AsyncHttpClient;

/**
 * Factory instance to create default implementations of {@link AuthenticationProxyClient}
 */
@Singleton
@Named("internal.factory.authentication-proxy")
public class DefaultAuthenticationProxyFactory implements AuthenticationProxyFactory {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Passed to the TLS setup; when it equals the on-prem environment value, the configured
   * truststore file is always used.
   */
  @Configurable
  private String environment;

  @Override
  public AuthenticationProxyClient create(AuthenticationProxyConfiguration proxyConfiguration,
                                          ObjectMapper objectMapper) {
    // A null version means that, outside on-prem, the configured truststore is skipped and the JVM
    // default trust applies.
    return create(proxyConfiguration, objectMapper, null);
  }

  @Override
  public AuthenticationProxyClient create(AuthenticationProxyConfiguration proxyConfiguration, ObjectMapper objectMapper,
                                          String previousInstalledAgentVersion) {
    try {
      final SSLContext sslContext =
          DefaultAuthenticationProxyUtil.buildSSLContext(proxyConfiguration, previousInstalledAgentVersion, environment);
      final AsyncHttpClient client = DefaultAuthenticationProxyUtil.buildAsyncHttpClient(sslContext, proxyConfiguration);
      return new DefaultAuthenticationProxyClient(proxyConfiguration.getEndpoint(), client, objectMapper);
    } catch (Exception e) {
      LOGGER.warn("Could not instantiate default authentication proxy client.");
      // The stack trace is logged only at debug level; the warning carries the message alone.
      LOGGER.debug("Could not instantiate default authentication proxy client.", e);
      throw new RuntimeException(e);
    }
  }
}
