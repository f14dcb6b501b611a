/*
 * Builds an AuthenticationProxyClient whose HTTP client uses TLS 1.2 with mutual authentication.
 * The client certificate comes from the configured JKS key store, and server certificates are
 * checked against the configured JKS trust store. An optional forward proxy from the configuration
 * is applied, with credentials only when both user and password are set. Any failure during setup
 * is logged and rethrown as RuntimeException, so no partly built client is returned. Each create
 * call makes a new AsyncHttpClient.
 */
package com.garletia.agent.util.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.agent.clients.AuthenticationProxyClient;
import com.garletia.agent.clients.AuthenticationProxyFactory;
import com.garletia.agent.configuration.common.AuthenticationProxyConfiguration;
import com.garletia.agent.configuration.common.ProxyConfiguration;
import com.garletia.agent.configuration.common.SecurityConfiguration;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.ProxyServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
@Named("internal.factory.authentication-proxy")
public class DefaultAuthenticationProxyFactory implements AuthenticationProxyFactory {
  private static final Logger LOGGER = LogManager.getLogger();


  @Override
  public AuthenticationProxyClient create(AuthenticationProxyConfiguration configuration, ObjectMapper objectMapper) {
    try {
    final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
    SecurityConfiguration securityConfiguration = configuration.getSecurity();
    // The store password opens the key store file, while the separate alias password at the next
    // step unlocks the private key inside it.
    KeyStore keyStore = getKeyStore(securityConfiguration.getKeyStoreFile(),
        securityConfiguration.getKeyStorePassword().toCharArray());
      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagerFactory.init(keyStore, securityConfiguration.getKeyStoreAliasPassword().toCharArray());
      // A null password lets KeyStore.load read the certificates while skipping the store's
      // integrity check.
      KeyStore trustStore = getKeyStore(securityConfiguration.getTrustStoreFile(), null);
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init(trustStore);
      sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
    AsyncHttpClientConfig.Builder builder = new AsyncHttpClientConfig.Builder().setSSLContext(sslContext);
    final ProxyConfiguration proxyConfiguration = configuration.getProxyConfiguration();

    // A proxy with a blank host or no port only triggers this warning and is then left out,
    // because the next check requires both.
    if (proxyConfiguration != null && (StringUtils.isBlank(proxyConfiguration.getHost()) || proxyConfiguration.getPort() == null)) {
      LOGGER.warn("You have a proxy configured but it doesn't have the host and port configured.");
    }

    if (proxyConfiguration != null && StringUtils.isNotBlank(proxyConfiguration.getHost()) && proxyConfiguration.getPort() != null) {
      final URI uri = new URI(proxyConfiguration.getHost());
      String host = uri.getHost();
      String scheme = uri.getScheme();
      LOGGER.debug(String.format("Using proxy configuration for communication with the Authentication Proxy at %s://%s:%s.", scheme, host, proxyConfiguration.getPort()));

      // a host given without a scheme is taken as a plain http proxy host
      if (scheme == null) {
        scheme = "http";
        host = proxyConfiguration.getHost();
      }

      ProxyServer proxyServer;
      if (proxyConfiguration.getUser() != null && proxyConfiguration.getPassword() != null) {
        final String user = proxyConfiguration.getUser();
        LOGGER.debug(String.format("Proxy server authentication is enabled using user %s", user));
        // The scheme is upper-cased to pick a ProxyServer.Protocol constant. A scheme with no
        // matching constant throws IllegalArgumentException, which the outer catch wraps.
        proxyServer = new ProxyServer(ProxyServer.Protocol.valueOf(scheme.toUpperCase()), host, proxyConfiguration.getPort(), user, proxyConfiguration.getPassword());
      } else {
        proxyServer = new ProxyServer(ProxyServer.Protocol.valueOf(scheme.toUpperCase()), host, proxyConfiguration.getPort());
      }
      builder = builder.setProxyServer(proxyServer);
    }
    // The returned client is the only holder of this AsyncHttpClient.
    final AsyncHttpClient client = new AsyncHttpClient(builder.build());
    // The configured endpoint becomes the base URI that request paths are resolved against.
    return new DefaultAuthenticationProxyClient(configuration.getEndpoint(), client, objectMapper);
    }
    catch (Exception e){
      LOGGER.warn("Could not instantiate default authentication proxy client.");
      LOGGER.debug("Could not instantiate default authentication proxy client.", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Only JKS stores are read. The stream closes through try-with-resources even when load fails,
   * and a null password is accepted for the trust store.
   */
  private KeyStore getKeyStore(String keyStoreFilePath, char[] password) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
    File keyStoreFile = new File(keyStoreFilePath);
    KeyStore keyStore = KeyStore.getInstance("JKS");
    try (FileInputStream keyStoreStream = new FileInputStream(keyStoreFile)) {
      keyStore.load(keyStoreStream, password);
    }
    return keyStore;
  }
}
