/*
 * Builds an authentication proxy client in three steps: an SSL context from the configuration's
 * security settings, an async HTTP client that uses that context, and a
 * DefaultAuthenticationProxyClient bound to the configured endpoint. The two-argument create
 * passes no previous agent version. The injected environment value decides, together with that
 * version, which truststore is used. Any failure is logged and rethrown unchecked.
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

@Singleton
@Named("internal.factory.authentication-proxy")
public class DefaultAuthenticationProxyFactory implements AuthenticationProxyFactory
{
    private static final Logger LOGGER = LogManager.getLogger();

    @Configurable
    private String environment;


    @Override
    public AuthenticationProxyClient create(AuthenticationProxyConfiguration configuration, ObjectMapper objectMapper)
    {
        // With a null previous version, the public truststore is chosen unless the environment is
        // on-prem.
        return create(configuration, objectMapper, null);
    }

    @Override
    public AuthenticationProxyClient create(AuthenticationProxyConfiguration configuration, ObjectMapper objectMapper, String previousInstalledAgentVersion)
    {
        try
        {
            // environment comes from configuration; if it was never set it is null, which
            // shouldUsePublicTruststore treats as not on-prem.
            SSLContext sslContext = DefaultAuthenticationProxyUtil.buildSSLContext(configuration,previousInstalledAgentVersion,environment);
            AsyncHttpClient client = DefaultAuthenticationProxyUtil.buildAsyncHttpClient(sslContext, configuration);

            return new DefaultAuthenticationProxyClient(configuration.getEndpoint(), client, objectMapper);
        }
        catch (Exception e)
        {
            LOGGER.error("Could not instantiate default authentication proxy client.", e);
            // Checked SSL, keystore and URI exceptions are logged first, then wrapped so callers
            // only see an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
