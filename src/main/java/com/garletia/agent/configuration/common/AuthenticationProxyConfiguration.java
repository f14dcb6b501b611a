package com.garletia.agent.configuration.common;

import java.net.URI;

/**
 * The "authenticationProxy" section of the descriptor: where the platform's authentication proxy
 * is, and the keystore and proxy used to reach it.
 */
public class AuthenticationProxyConfiguration {

  private URI endpoint;
  private SecurityConfiguration security;
  private ProxyConfiguration proxyConfiguration;

  public URI getEndpoint() {
    return endpoint;
  }

  public SecurityConfiguration getSecurity() {
    return security;
  }

  public ProxyConfiguration getProxyConfiguration() {
    return proxyConfiguration;
  }
}
