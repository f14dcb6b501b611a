package com.garletia.agent.configuration.common;

import com.garletia.agent.configuration.Configurable;

import java.net.URI;

/**
 * The "authenticationProxy" section of the descriptor: where the platform's authentication proxy
 * is, and the keystore and proxy used to reach it. The configurable parts come from
 * globalConfiguration when the section does not hold them.
 */
public class AuthenticationProxyConfiguration {

  private URI endpoint;
  @Configurable
  private SecurityConfiguration security;
  @Configurable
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
