package com.garletia.agent.util.client;

import com.garletia.agent.configuration.common.AuthenticationProxyConfiguration;
import com.garletia.agent.configuration.common.ProxyConfiguration;
import com.garletia.agent.configuration.common.SecurityConfiguration;
import com.garletia.agent.domain.RuntimeEnvironment;

import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.JdkSslContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.proxy.ProxyServer;

public class DefaultAuthenticationProxyUtil {

  private static final Logger LOGGER = LogManager.getLogger();

  // TLS version to use
  private static final String TLS_VERSION = "TLSv1.2";

  private static final String KEYSTORE_FORMAT = "JKS";
  /**
   * Agent versions up to and including this one load the configured truststore. Later ones pass
   * null trust managers. Under Maven ordering a SNAPSHOT sorts below its release, so "2.1.5" and
   * "2.2.0-SNAPSHOT" load the file, while "2.2.0" does not.
   */
  private static final String MINIMUM_AGENT_VERSION_USING_JVM_TRUSTSTORE = "2.2.0-SNAPSHOT";

  public static final String CONFIGURATION_FOLDER_PROPERTY = "mule.agent.configuration.folder";
  public static final String MULE_AGENT_DESCRIPTOR = "mule-agent.yml";

  /**
   * Gets a {@link KeyStore} object used to generate certificates required to establish the authentication <-> agent channel.
   *
   * @param keyStoreFilePath Path to the key store file.
   * @param password         Password to get the keys stored.
   * @return A {@link KeyStore} object loaded with the keys stored in the file referenced by the keyStoreFilePath parameter.
   * @throws KeyStoreException        if there's any problem loading the keystore to memory.
   * @throws IOException              if there's any problem loading the keystore to memory.
   * @throws CertificateException     if there's any problem loading the keystore to memory.
   * @throws NoSuchAlgorithmException if there's any problem loading the keystore to memory.
   */
  public static KeyStore getKeyStore(String keyStoreFilePath, char[] password)
      throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
    File keyStoreFile = new File(keyStoreFilePath);
    KeyStore keyStore = KeyStore.getInstance(KEYSTORE_FORMAT);
    try (FileInputStream keyStoreStream = new FileInputStream(keyStoreFile)) {
      keyStore.load(keyStoreStream, password);
    }
    return keyStore;
  }

  /**
   * Builds a {@link SSLContext} used to establish the SSL channel.
   *
   * @param config       The {@link AuthenticationProxyConfiguration} with the SSL configuration.
   * @param agentVersion Mule agent version
   * @param environment  Runtime environment
   * @return A {@link SSLContext} with the configuration parameters imported.
   * @throws KeyStoreException          if there's any problem loading {@link KeyStore} files.
   * @throws IOException                if there's any problem loading {@link KeyStore} files.
   * @throws CertificateException       if there's any problem loading {@link KeyStore} files.
   * @throws NoSuchAlgorithmException   if there's any problem loading {@link KeyStore} files.
   * @throws UnrecoverableKeyException  if there's any problem loading {@link KeyStore} files.
   * @throws KeyManagementException     if there's any problem loading {@link KeyStore} files.
   * @see KeyStore
   * @see SSLContext
   */
  public static SSLContext buildSSLContext(AuthenticationProxyConfiguration config, String agentVersion, String environment)
      throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException,
      KeyManagementException {
    // Both the keystore password and the alias password must be non-null, or toCharArray throws
    // before the context is built.
    SSLContext sslContext = SSLContext.getInstance(TLS_VERSION);
    SecurityConfiguration securityConfiguration = config.getSecurity();
    KeyStore keyStore = DefaultAuthenticationProxyUtil.getKeyStore(securityConfiguration.getKeyStoreFile(),
                                                                   securityConfiguration.getKeyStorePassword().toCharArray());
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(keyStore, securityConfiguration.getKeyStoreAliasPassword().toCharArray());
    TrustManager[] trustManagers = buildTrustManagers(securityConfiguration, agentVersion, environment);
    sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, new SecureRandom());
    return sslContext;
  }

  public static TrustManager[] buildTrustManagers(SecurityConfiguration securityConfiguration, String agentVersion,
                                                  String environment)
      throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
    // Null is a valid result: SSLContext.init with null trust managers uses the JVM default trust
    // store instead of the configured file.
    TrustManager[] trustManagers = null;
    if (!shouldUsePublicTruststore(agentVersion, environment)) {
      // The truststore is loaded with a null password, so no password is needed to read its
      // certificates.
      KeyStore trustStore = DefaultAuthenticationProxyUtil.getKeyStore(securityConfiguration.getTrustStoreFile(), null);
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init(trustStore);
      trustManagers = trustManagerFactory.getTrustManagers();
    }
    return trustManagers;
  }

  /**
   * Constructs a {@link AsyncHttpClient} with the configuration specified.
   *
   * @param sslContext         A {@link SSLContext} with the configuration used to establish the SSL channel.
   * @param proxyConfiguration The {@link AuthenticationProxyConfiguration} with the configuration parameters for the client.
   * @return The {@link AsyncHttpClient} with the configuration parameters specified.
   * @throws URISyntaxException if the proxy host cannot be parsed as a URI.
   * @see org.asynchttpclient.AsyncHttpClient
   * @see javax.net.ssl.SSLContext
   */
  public static AsyncHttpClient buildAsyncHttpClient(SSLContext sslContext, AuthenticationProxyConfiguration proxyConfiguration)
      throws URISyntaxException {
    DefaultAsyncHttpClientConfig.Builder builder = new DefaultAsyncHttpClientConfig.Builder();
    // Wraps the JDK context for Netty in client mode, so the key managers built above supply the
    // agent's certificate to the authentication proxy.
    builder = builder.setSslContext(new JdkSslContext(sslContext, true, ClientAuth.REQUIRE));
    ProxyConfiguration proxyConfig = proxyConfiguration.getProxyConfiguration();
    // A partially configured proxy is only logged. The next check then skips it and the client
    // connects directly.
    if (proxyConfig != null && (StringUtils.isBlank(proxyConfig.getHost()) || proxyConfig.getPort() == null)) {
      LOGGER.warn("You have a proxy configured but it doesn't have the host and port configured.");
    }
    if (proxyConfig != null && StringUtils.isNotBlank(proxyConfig.getHost()) && proxyConfig.getPort() != null) {
      URI uri = new URI(proxyConfig.getHost());
      String host = uri.getHost();
      String scheme = uri.getScheme();
      LOGGER.debug(String.format("Using proxy configuration for communication with the Authentication Proxy at %s://%s:%s.",
                                 scheme, host, proxyConfig.getPort()));
      if (scheme == null) {
        host = proxyConfig.getHost();
      }
      LOGGER.debug(String.format("Using proxy configuration for communication with the Authentication Proxy at %s:%s.", host,
                                 proxyConfig.getPort()));
      ProxyServer proxyServer;
      // Basic authentication is used only when both user and password are set; otherwise the proxy
      // is used without credentials.
      if (proxyConfig.getUser() != null && proxyConfig.getPassword() != null) {
        String user = proxyConfig.getUser();
        LOGGER.debug(String.format("Proxy server authentication is enabled using user %s", user));
        proxyServer = new ProxyServer.Builder(host, proxyConfig.getPort())
            .setRealm(Dsl.basicAuthRealm(user, proxyConfig.getPassword()).build()).build();
      } else {
        proxyServer = new ProxyServer.Builder(host, proxyConfig.getPort()).build();
      }
      builder = builder.setProxyServer(proxyServer);
    }
    return new DefaultAsyncHttpClient(builder.build());
  }

  /**
   * Retrieves whether the mule public TLS certificate is used to connect to the authentication proxy.
   *
   * @param agentVersion Mule agent version.
   * @param environment  Mule agent runtime environment
   * @return true when the mule public TLS certificate is used to connect to the authentication proxy.
   */
  public static boolean shouldUsePublicTruststore(String agentVersion, String environment) {
    // On-prem always uses the configured truststore, whatever the agent version.
    if (environment != null && environment.equals(RuntimeEnvironment.ON_PREM.getValue())) {
      return false;
    } else {
      ComparableVersion minimumAgentVersion = new ComparableVersion(MINIMUM_AGENT_VERSION_USING_JVM_TRUSTSTORE);
      // A null version skips the comparison and falls through to the public truststore.
      if (agentVersion != null && minimumAgentVersion.compareTo(new ComparableVersion(agentVersion)) >= 0) {
        return false;
      }
      return true;
    }
  }
}
