/*
 * Static helpers that assemble the TLS connection to the authentication proxy. buildSSLContext
 * creates a TLSv1.2 context and initialises it from the configured keystore and truststore.
 * shouldUsePublicTruststore decides, from the environment and the previously installed agent
 * version, whether the public JVM truststore is used. buildAsyncHttpClient takes the already built
 * context, wraps it for Netty and, when a complete proxy is configured, routes traffic through it,
 * with basic authentication if credentials are given.
 */
package com.garletia.agent.util.client;

import com.garletia.agent.configuration.common.AuthenticationProxyConfiguration;
import com.garletia.agent.configuration.common.ProxyConfiguration;
import com.garletia.agent.configuration.common.SecurityConfiguration;
import com.garletia.agent.domain.RuntimeEnvironment;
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

public class DefaultAuthenticationProxyUtil
{
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String TLS_VERSION = "TLSv1.2";
    /**
     * Parsed with Maven ComparableVersion, so a "-SNAPSHOT" qualifier ranks below the matching
     * release.
     */
    private static final String MINIMUM_AGENT_VERSION_USING_JVM_TRUSTSTORE = "2.2.0-SNAPSHOT";
    public static final String CONFIGURATION_FOLDER_PROPERTY = "mule.agent.configuration.folder";

    public static SSLContext buildSSLContext(AuthenticationProxyConfiguration configuration,String previousInstalledAgentVersion, String environment) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance(TLS_VERSION);

        SecurityConfiguration securityConfiguration = configuration.getSecurity();

        // Both keystore passwords must be non-null because toCharArray is called on them directly.
        SSLContextLoader sslContextLoader = (new SSLContextLoader.Builder(shouldUsePublicTruststore(previousInstalledAgentVersion, environment), FipsUtils.getKeystoreType()))
                .loadKeyStore(securityConfiguration.getKeyStoreFile(), securityConfiguration.getKeyStorePassword().toCharArray(), securityConfiguration.getKeyStoreAliasPassword().toCharArray())
                .loadTrustStore(securityConfiguration.getTrustStoreFile(), null).build();
        // The context has no key or trust managers until init runs, so it must not be returned
        // earlier.
        sslContextLoader.init(sslContext);
        return sslContext;
    }

    public static AsyncHttpClient buildAsyncHttpClient(SSLContext sslContext, AuthenticationProxyConfiguration configuration) throws URISyntaxException {
        // The JDK context is wrapped as a Netty client context, and channels use the unpooled
        // buffer allocator.
        DefaultAsyncHttpClientConfig.Builder builder = (new DefaultAsyncHttpClientConfig.Builder()).addChannelOption(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT).setSslContext( new JdkSslContext(sslContext, true, ClientAuth.REQUIRE));
        ProxyConfiguration proxyConfiguration = configuration.getProxyConfiguration();

        // Only a warning: an incomplete proxy fails the next check, so the client is built without
        // any proxy.
        if (proxyConfiguration != null && (StringUtils.isBlank(proxyConfiguration.getHost()) || proxyConfiguration.getPort() == null)) {
            LOGGER.warn("You have a proxy configured but it doesn't have the host and port configured.");
        }

        if (proxyConfiguration != null && StringUtils.isNotBlank(proxyConfiguration.getHost()) && proxyConfiguration.getPort() != null) {
            URI uri = new URI(proxyConfiguration.getHost());
            String host = uri.getHost();
            String scheme = uri.getScheme();
            LOGGER.debug(String.format("Using proxy configuration for communication with the Authentication Proxy at %s://%s:%s.", new Object[]{scheme, host, proxyConfiguration.getPort()}));
            // Without a scheme the URI host is null, so the raw configured string is used as the
            // host.
            if (scheme == null) {
                host = proxyConfiguration.getHost();
            }

            LOGGER.debug(String.format("Using proxy configuration for communication with the Authentication Proxy at %s:%s.", new Object[]{host, proxyConfiguration.getPort()}));
            ProxyServer proxyServer;
            // A realm is added only when both user and password are set; if either is null, the
            // proxy is used without authentication.
            if (proxyConfiguration.getUser() != null && proxyConfiguration.getPassword() != null) {
                String user = proxyConfiguration.getUser();
                LOGGER.debug(String.format("Proxy server authentication is enabled using user %s", new Object[]{user}));
                proxyServer = (new ProxyServer.Builder(host, proxyConfiguration.getPort())).setRealm(Dsl.basicAuthRealm(user, proxyConfiguration.getPassword()).build()).build();
            } else {
                proxyServer = (new ProxyServer.Builder(host, proxyConfiguration.getPort())).build();
            }

            builder = builder.setProxyServer(proxyServer);
        }

        // The SSL context and optional proxy set on the builder apply to every request made by the
        // returned client.
        return new DefaultAsyncHttpClient(builder.build());
    }

    /**
     * Decides whether the public JVM truststore should be used.
     *
     * @param previousInstalledAgentVersion version of the previously installed agent, may be null
     * @param environment the runtime environment, may be null
     * @return false when running on-prem or when the previous agent version is not newer than
     *         {@value #MINIMUM_AGENT_VERSION_USING_JVM_TRUSTSTORE}; true otherwise
     */
    public static boolean shouldUsePublicTruststore(String previousInstalledAgentVersion, String environment) {
        // On-prem should always use the internal instance truststore.
        if(environment != null && environment.equals(RuntimeEnvironment.ON_PREM.getValue())) {
            return false;
        }
        // Otherwise we must check the previously installed version of the agent
        ComparableVersion minimumAgentVersion = new ComparableVersion(MINIMUM_AGENT_VERSION_USING_JVM_TRUSTSTORE);
        // Example: a previous version of "2.1.5" or "2.2.0-SNAPSHOT" makes the minimum compare
        // greater or equal, so the result is false. A previous version of "2.2.0" ranks above the
        // snapshot, so the result is true.
        if(previousInstalledAgentVersion != null && minimumAgentVersion.compareTo(new ComparableVersion(previousInstalledAgentVersion)) >= 0){
            return false;
        }
        // Reached when there is no previous version, for example on a fresh install, or when the
        // previous version is newer than the minimum.
        return true;
    }

}
