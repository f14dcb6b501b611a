/*
 * Builds a new authentication-proxy client on each call. It creates an encryption service, builds
 * an SSL context from the configured key and trust stores, builds an HTTP client with that context
 * and any proxy settings, and wraps it around the configured endpoint. Any checked or unchecked
 * failure is logged and rethrown as a RuntimeException.
 */
package com.garletia.agent.util.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.agent.clients.AuthenticationProxyClient;
import com.garletia.agent.clients.AuthenticationProxyFactory;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.common.AuthenticationProxyConfiguration;
import com.garletia.agent.configuration.encryption.EncryptionServiceBuilder;
import com.garletia.agent.services.EncryptionService;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.asynchttpclient.AsyncHttpClient;

@Singleton
@Named("internal.factory.authentication-proxy")
public class DefaultAuthenticationProxyFactory implements AuthenticationProxyFactory {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Read when choosing the truststore: if it matches the on-prem runtime value, the public
   * truststore is never used.
   */
  @Configurable
  private String environment;

  @Override
  public AuthenticationProxyClient create(AuthenticationProxyConfiguration configuration, ObjectMapper objectMapper) {
    // With a null previous version, shouldUsePublicTruststore skips the version comparison, so the
    // public truststore is used unless the environment is on-prem.
    return create(configuration, objectMapper, null);
  }

  @Override
  public AuthenticationProxyClient create(AuthenticationProxyConfiguration configuration, ObjectMapper objectMapper, String previousInstalledAgentVersion) {
    try {
      EncryptionService encryptorService = EncryptionServiceBuilder.newInstance().build();
      SSLContext sslContext = DefaultAuthenticationProxyUtil.buildSSLContext(encryptorService, configuration, previousInstalledAgentVersion, environment);
      AsyncHttpClient client = DefaultAuthenticationProxyUtil.buildAsyncHttpClient(sslContext, configuration);
      // The configured endpoint becomes the base URI that every request path is resolved against.
      return new DefaultAuthenticationProxyClient(configuration.getEndpoint(), client, objectMapper);
    } catch (Exception e) {
      LOGGER.error("Could not instantiate default authentication proxy client.", e);
      throw new RuntimeException(e);
    }
  }
}
