/*
 * Builds the client that talks to the authentication proxy. It reads the master password from the
 * environment and turns it into a password encryptor. It then has DefaultAuthenticationProxyUtil
 * build a TLS context and an async HTTP client from the configuration. Finally it wraps that
 * client together with the configured endpoint and object mapper.
 */
package com.garletia.agent.util.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.agent.clients.AuthenticationProxyClient;
import com.garletia.agent.clients.AuthenticationProxyFactory;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.Environment;
import com.garletia.agent.configuration.common.AuthenticationProxyConfiguration;
import com.garletia.agent.configuration.encryption.PasswordEncryptor;
import com.garletia.agent.configuration.encryption.PasswordEncryptorBuilder;
import com.garletia.agent.configuration.properties.MasterPasswordProperty;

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
   * Passed through to the truststore decision; a null value skips the on-premises check there.
   */
  @Configurable private String environment;

  @Override
  public AuthenticationProxyClient create(
      AuthenticationProxyConfiguration configuration, ObjectMapper om) {
    // A null previous version means the version check never opts out, so the public truststore is
    // used unless the environment is on-premises.
    return create(configuration, om, null);
  }

  @Override
  public AuthenticationProxyClient create(
      AuthenticationProxyConfiguration configuration,
      ObjectMapper objectMapper,
      String previousInstalledAgentVersion) {
    try {
      MasterPasswordProperty masterPasswordProperty =
          MasterPasswordProperty.newInstance(Environment.getInstance());
      final PasswordEncryptor passwordEncryptor =
          PasswordEncryptorBuilder.newInstance(masterPasswordProperty).build();
      SSLContext sslContext =
          DefaultAuthenticationProxyUtil.buildSSLContext(passwordEncryptor, configuration, previousInstalledAgentVersion, environment);
      AsyncHttpClient client = DefaultAuthenticationProxyUtil.buildAsyncHttpClient(sslContext, configuration);
      return new DefaultAuthenticationProxyClient(configuration.getEndpoint(), client, objectMapper);
    } catch (Exception ex) {
      LOGGER.error("Could not instantiate default authentication proxy client.", ex);
      throw new RuntimeException(ex);
    }
  }
}
