package com.garletia.agent.configuration.common;

/**
 * The HTTP proxy that the agent's clients go through, with optional basic authentication.
 */
public class ProxyConfiguration {

  private String host;
  private Integer port;
  private String user;
  private String password;

  public String getHost() {
    return host;
  }

  public Integer getPort() {
    return port;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }
}
