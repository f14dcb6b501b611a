/*
 * Supplies the TLS and HTTP plumbing for the authentication proxy client. buildSSLContext decrypts
 * the keystore password and loads the keystore and truststore into a TLSv1.2 context, using
 * shouldUsePublicTruststore to decide whether the JVM's public certificates are needed.
 * buildAsyncHttpClient then wraps that context for Netty and adds an optional HTTP proxy. The
 * methods are static and share no state, but the context handed to buildAsyncHttpClient is
 * expected to be already initialised by buildSSLContext.
 */
package com.garletia.agent.util.client;

import com.garletia.agent.configuration.common.AuthenticationProxyConfiguration;
import com.garletia.agent.configuration.common.ProxyConfiguration;
import com.garletia.agent.configuration.common.SecurityConfiguration;
import com.garletia.agent.configuration.encryption.PasswordEncryptor;
import com.garletia.agent.domain.RuntimeEnvironment;
import com.garletia.agent.exception.AgentEncryptionException;
import com.garletia.agent.security.FipsUtils;
import com.garletia.agent.ssl.SSLContextLoader;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.JdkSslContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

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
  private static final String TLS_VERSION = "TLSv1.2";
  /**
   * Compared using Maven ComparableVersion ordering, in which a SNAPSHOT qualifier ranks below the
   * plain release, so 2.2.0-SNAPSHOT sorts before 2.2.0.
   */
  private static final String MINIMUM_AGENT_VERSION_USING_JVM_TRUSTSTORE = "2.2.0-SNAPSHOT";
  public static final String CONFIGURATION_FOLDER_PROPERTY =
      "mule.agent.configuration.folder";

  public static SSLContext buildSSLContext(
      PasswordEncryptor passwordEncryptor,
      AuthenticationProxyConfiguration configuration,
      String previousInstalledAgentVersion,
      String environment)
      throws KeyStoreException,
          IOException,
          CertificateException,
          NoSuchAlgorithmException,
          UnrecoverableKeyException,
          KeyManagementException,
          AgentEncryptionException {
    SSLContext sslContext = SSLContext.getInstance(TLS_VERSION);
    SecurityConfiguration securityConfig = configuration.getSecurity();
    // The stored password is encrypted. The decrypted value serves as both the keystore and the
    // private-key password below, and the truststore password is derived from it.
    char[] keyStorePassword =
        passwordEncryptor.decrypt(securityConfig.getKeyStorePassword()).toCharArray();
    SSLContextLoader sslContextLoader =
        new SSLContextLoader.Builder(shouldUsePublicTruststore(previousInstalledAgentVersion, environment), FipsUtils.getKeystoreType())
                    .loadKeyStore(
                        securityConfig.getKeyStoreFile(), keyStorePassword, keyStorePassword)
                    .loadTrustStore(securityConfig.getTrustStoreFile(), FipsUtils.getTrustStorePassword(keyStorePassword))
                    .build();
    // The context has no key or trust managers until init runs, so it must be initialised before
    // being returned.
    sslContextLoader.init(sslContext);
    return sslContext;
  }

  public static AsyncHttpClient buildAsyncHttpClient(
      SSLContext sslContext, AuthenticationProxyConfiguration configuration)
      throws URISyntaxException {
    DefaultAsyncHttpClientConfig.Builder builder =
        new DefaultAsyncHttpClientConfig.Builder()
            .addChannelOption(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
            .setSslContext(new JdkSslContext(sslContext, true, ClientAuth.REQUIRE));

    ProxyConfiguration proxyConfig = configuration.getProxyConfiguration();
    // A proxy block missing its host or port only triggers a warning; the next check then skips
    // proxy setup, so the client connects without a proxy.
    if (proxyConfig != null
        && (StringUtils.isBlank(proxyConfig.getHost()) || proxyConfig.getPort() == null)) {
      LOGGER.warn(
          "You have a proxy configured but it doesn't have the host and port configured.");
    }
    if (proxyConfig != null
        && StringUtils.isNotBlank(proxyConfig.getHost())
        && proxyConfig.getPort() != null) {
      URI uri = new URI(proxyConfig.getHost());
      String host = uri.getHost();
      String scheme = uri.getScheme();
      LOGGER.debug(
          String.format(
              "Using proxy configuration for communication with the Authentication Proxy at %s://%s:%s.",
              scheme, host, proxyConfig.getPort()));
      if (scheme == null) {
        host = proxyConfig.getHost();
      }
      LOGGER.debug(
          String.format(
              "Using proxy configuration for communication with the Authentication Proxy at %s:%s.",
              host, proxyConfig.getPort()));
      ProxyServer proxyServer;
      // Basic authentication is set only when both user and password are present; if either is
      // missing, an unauthenticated proxy is used.
      if (proxyConfig.getUser() != null && proxyConfig.getPassword() != null) {
        final String user = proxyConfig.getUser();
        LOGGER.debug(String.format("Proxy server authentication is enabled using user %s", user));
        proxyServer =
            new ProxyServer.Builder(host, proxyConfig.getPort())
                .setRealm(Dsl.basicAuthRealm(user, proxyConfig.getPassword()).build())
                .build();
      } else {
        proxyServer = new ProxyServer.Builder(host, proxyConfig.getPort()).build();
      }
      builder = builder.setProxyServer(proxyServer);
    }
    return new DefaultAsyncHttpClient(builder.build());
  }

  /**
   * Returns true if public certificates from the JVM truststore are required in order to
   * load the default truststore.
   * @param previousInstalledAgentVersion - Version of the agent that was previously installed, used to determine
   *                                      if we can rely on the previous installation mechanism of truststore.
   * @param environment - environment to differentiate if the agent is on prem or not.
   * @return boolean which indicates if public certs are required.
   */
  public static boolean shouldUsePublicTruststore(final String previousInstalledAgentVersion, final String environment) {
    // On-premises agents never use the public certificates, whatever their previous version.
    if (environment != null && environment.equals(RuntimeEnvironment.ON_PREM.getValue())) {
      return false;
    }
    // A previously installed agent at or below the version that introduced the JRE truststore
    // shouldn't use public certs.
    final ComparableVersion minimumAgentVersion = new ComparableVersion(MINIMUM_AGENT_VERSION_USING_JVM_TRUSTSTORE);
    // For example, a previous version of "2.1.0" sorts below the minimum, so this returns false. A
    // previous version of "2.3.0" sorts above it, and a null previous version skips this check, so
    // both fall through to true.
    if(previousInstalledAgentVersion != null && minimumAgentVersion.compareTo(new ComparableVersion(previousInstalledAgentVersion)) >= 0) {
      return false;
    }
    return true;
  }
}
