package com.garletia.agent.util.client;

import com.garletia.agent.configuration.common.AuthenticationProxyConfiguration;
import com.garletia.agent.configuration.common.ProxyConfiguration;
import com.garletia.agent.configuration.common.SecurityConfiguration;
import com.garletia.agent.domain.RuntimeEnvironment;
import com.garletia.agent.exception.AgentEncryptionException;
import com.garletia.agent.security.FipsUtils;
import com.garletia.agent.services.EncryptionService;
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

/**
 * Utilities for building the Authentication proxy http client.
 */
public class DefaultAuthenticationProxyUtil {

  private static final Logger LOGGER = LogManager.getLogger();

  private static final String TLS_VERSION = "TLSv1.2";

  /**
   * ComparableVersion orders a SNAPSHOT before its release, so this exact version still counts as
   * old. A previous "2.2.0-SNAPSHOT" or "2.1.9" keeps the configured truststore, while "2.2.0"
   * switches to the JVM one.
   */
  private static final String MINIMUM_AGENT_VERSION_USING_JVM_TRUSTSTORE = "2.2.0-SNAPSHOT";

  public static final String CONFIGURATION_FOLDER_PROPERTY = "mule.agent.configuration.folder";

  /**
   * Builds a SSL Context.
   *
   * @param passwordEncryptor The service to decrypt the password from the keyStore.
   * @param configuration  The configuration for the auth proxy client.
   *
   * @return A SSL context.
   *
   * @throws KeyStoreException If it fails to load the keystore.
   * @throws IOException If it fails to load the keystore or a file.
   * @throws CertificateException If a certificate in the keystore cannot be loaded.
   * @throws NoSuchAlgorithmException  If it fails to create the SSLContext instance.
   * @throws UnrecoverableKeyException If it fails to initialize the SSLContext instance.
   * @throws KeyManagementException If it fails to initialize the SSLContext instance.
   * @throws AgentEncryptionException If it fails to decrypt the keystore password.
   */
  public static SSLContext buildSSLContext(
      EncryptionService passwordEncryptor,
      AuthenticationProxyConfiguration configuration,
      String previousInstalledAgentVersion,
      String environment)
      throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException,
      UnrecoverableKeyException, KeyManagementException, AgentEncryptionException
  {
    // The JVM must provide this protocol name, otherwise NoSuchAlgorithmException is thrown before
    // any file is read.
    final SSLContext sslContext = SSLContext.getInstance(TLS_VERSION);
    SecurityConfiguration securityConfiguration = configuration.getSecurity();
    // One decrypted password opens both the keystore and its private key; the truststore password
    // is derived from it by FipsUtils.
    char[] password = passwordEncryptor.decrypt(securityConfiguration.getKeyStorePassword()).toCharArray();

    SSLContextLoader sslContextLoader = new SSLContextLoader.Builder(
            shouldUsePublicTruststore(previousInstalledAgentVersion, environment),
            FipsUtils.getKeystoreType()
        )
        .loadKeyStore(securityConfiguration.getKeyStoreFile(), password, password)
        .loadTrustStore(securityConfiguration.getTrustStoreFile(), FipsUtils.getTrustStorePassword(password))
        .build();

    // Installs the loaded key and trust managers; the context cannot be used before this runs.
    sslContextLoader.init(sslContext);

    return sslContext;
  }

  /**
   * Builds an async http client.
   *
   * @param sslContext Previously created SSLContext.
   * @param configuration  The configuration for the auth proxy client.
   *
   * @return A new client.
   */
  public static AsyncHttpClient buildAsyncHttpClient(SSLContext sslContext, AuthenticationProxyConfiguration configuration) throws URISyntaxException {
    // Unpooled buffers are used instead of Netty's pooled allocator. The second argument marks the
    // context as client side; the client certificate comes from the keystore loaded into
    // sslContext.
    DefaultAsyncHttpClientConfig.Builder builder = new DefaultAsyncHttpClientConfig.Builder()
        .addChannelOption(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
        .setSslContext(new JdkSslContext(sslContext, true, ClientAuth.REQUIRE));

    ProxyConfiguration proxyConfiguration = configuration.getProxyConfiguration();
    // A half-configured proxy only gets a warning; the next check then skips it and requests go
    // straight to the endpoint.
    if (proxyConfiguration != null && (StringUtils.isBlank(proxyConfiguration.getHost()) || proxyConfiguration.getPort() == null)) {
      LOGGER.warn("You have a proxy configured but it doesn't have the host and port configured.");
    }
    if (proxyConfiguration != null && StringUtils.isNotBlank(proxyConfiguration.getHost()) && proxyConfiguration.getPort() != null) {
      URI uri = new URI(proxyConfiguration.getHost());
      String host = uri.getHost();
      String scheme = uri.getScheme();

      LOGGER.debug(String.format("Using proxy configuration for communication with the Authentication Proxy at %s://%s:%s.", scheme, host, proxyConfiguration.getPort()));

      if (scheme == null) {
        host = proxyConfiguration.getHost();
      }

      LOGGER.debug(String.format("Using proxy configuration for communication with the Authentication Proxy at %s:%s.", host, proxyConfiguration.getPort()));

      ProxyServer proxyServer;
      // Basic authentication is added only when both user and password are set; one without the
      // other gives an unauthenticated proxy.
      if (proxyConfiguration.getUser() != null && proxyConfiguration.getPassword() != null) {
        String user = proxyConfiguration.getUser();

        LOGGER.debug(String.format("Proxy server authentication is enabled using user %s", user));
        proxyServer = new ProxyServer.Builder(host, proxyConfiguration.getPort())
            .setRealm(Dsl.basicAuthRealm(user, proxyConfiguration.getPassword()).build())
            .build();
      } else {
        proxyServer = new ProxyServer.Builder(host, proxyConfiguration.getPort()).build();
      }

      builder = builder.setProxyServer(proxyServer);
    }
    return new DefaultAsyncHttpClient(builder.build());
  }

  /**
   * This method returns if a JVM's public truststore should be used, based on a minimum Agent version.
   * @param previousInstalledAgentVersion Previous installed agent version.
   * @param runtimeEnvironment The runtime environment of the agent.
   * @return Whether the public truststore should be used.
   */
  public static boolean shouldUsePublicTruststore(String previousInstalledAgentVersion, String runtimeEnvironment) {
    //On-prem never uses the public truststore; otherwise it depends on the previously installed agent version
    if (runtimeEnvironment != null && runtimeEnvironment.equals(RuntimeEnvironment.ON_PREM.getValue())) {
      return false;
    }

    ComparableVersion minimumAgentVersion = new ComparableVersion(MINIMUM_AGENT_VERSION_USING_JVM_TRUSTSTORE);
    // Null means no earlier install, which counts as new enough. A previous "2.1.0" is at or below
    // the threshold, giving false; "2.3.0" gives true.
    if (previousInstalledAgentVersion != null && minimumAgentVersion.compareTo(new ComparableVersion(previousInstalledAgentVersion)) >= 0) {
      return false;
    }

    return true;
  }
}
