/*
 * Builds an authentication proxy client for the updater from the injected authentication proxy
 * configuration. It returns null when that configuration lacks its key and trust store settings.
 * Both getClient overloads first point the agent configuration folder system property at the given
 * directory. They then test the security section and hand the configuration and a new ObjectMapper
 * to the injected factory; the two-argument form also passes the installed agent version.
 */
package com.garletia.agent.installer.migrator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.agent.clients.AuthenticationProxyClient;
import com.garletia.agent.clients.AuthenticationProxyFactory;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.common.AuthenticationProxyConfiguration;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Named("UpdaterAuthProxyClient")
@Singleton
public class AuthProxyClientProvider {

    @Configurable("{}")
    private AuthenticationProxyConfiguration authenticationProxy;
    @Inject
    private AuthenticationProxyFactory authenticationProxyFactory;

    public AuthenticationProxyClient getClient(String configurationDirectory) {
        // The system property is JVM-wide and is not restored, so it stays set for later code in
        // the same process, even when null is returned.
        System.setProperty("mule.agent.configuration.folder", configurationDirectory);
        if (hasAuthProxyConfiguration())
            return authenticationProxyFactory
                    .create(authenticationProxy, new ObjectMapper());
        return null;
    }

    /**
     * As getClient(String); the installed agent's version decides which truststore the client uses.
     */
    public AuthenticationProxyClient getClient(String configurationDirectory, String installedAgentVersion) {
        System.setProperty("mule.agent.configuration.folder", configurationDirectory);
        if (hasAuthProxyConfiguration())
            return authenticationProxyFactory
                    .create(authenticationProxy, new ObjectMapper(), installedAgentVersion);
        return null;
    }

    private boolean hasAuthProxyConfiguration() {
        // True only when the security section exists and all five settings are non-null: key store
        // file, its password, trust store file, key alias and alias password. A null security
        // section short-circuits to false before any getter is called on it.
        return authenticationProxy.getSecurity() != null &&
                authenticationProxy.getSecurity().getKeyStoreFile() != null &&
                authenticationProxy.getSecurity().getKeyStorePassword() != null &&
                authenticationProxy.getSecurity().getTrustStoreFile() != null &&
                authenticationProxy.getSecurity().getKeyStoreAlias() != null &&
                authenticationProxy.getSecurity().getKeyStoreAliasPassword() != null;
    }
}
