package com.garletia.agent.configuration.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.agent.clients.AuthenticationProxyClient;
import com.garletia.agent.clients.AuthenticationProxyFactory;
import com.garletia.agent.configuration.Configurable;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Gives a client of the platform's authentication proxy, built from the descriptor's
 * globalConfiguration.authenticationProxy, or null when its security settings are incomplete.
 * (The first commit had it as installer.migrator.AuthProxyClientProvider with only
 * getClient(String); the updater asks for this one.)
 */
@Named("UpdaterAuthProxyClient")
@Singleton
public class AuthProxyClientProvider {

  @Configurable("{}")
  private AuthenticationProxyConfiguration authenticationProxy;
  @Inject
  private AuthenticationProxyFactory authenticationProxyFactory;

  public AuthenticationProxyClient getClient(String configurationDirectory) {
    System.setProperty("mule.agent.configuration.folder", configurationDirectory);
    if (hasAuthProxyConfiguration()) {
      return authenticationProxyFactory.create(authenticationProxy, new ObjectMapper());
    }
    return null;
  }

  /**
   * As getClient(String); the installed agent's version decides which truststore the client uses
   * (the configured one before 2.2.0).
   */
  public AuthenticationProxyClient getClient(String configurationDirectory, String installedAgentVersion) {
    System.setProperty("mule.agent.configuration.folder", configurationDirectory);
    if (hasAuthProxyConfiguration()) {
      return authenticationProxyFactory.create(authenticationProxy, new ObjectMapper(), installedAgentVersion);
    }
    return null;
  }

  private boolean hasAuthProxyConfiguration() {
    return authenticationProxy != null
        && authenticationProxy.getSecurity() != null
        && authenticationProxy.getSecurity().getKeyStoreFile() != null
        && authenticationProxy.getSecurity().getKeyStorePassword() != null
        && authenticationProxy.getSecurity().getTrustStoreFile() != null
        && authenticationProxy.getSecurity().getKeyStoreAlias() != null
        && authenticationProxy.getSecurity().getKeyStoreAliasPassword() != null;
  }
}
