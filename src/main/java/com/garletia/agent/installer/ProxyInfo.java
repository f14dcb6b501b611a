package com.garletia.agent.installer;

import org.apache.commons.cli.CommandLine;

/**
 * The HTTP proxy given with -P: host, port, and optionally user and password.
 */
public class ProxyInfo {

  /** No proxy. */
  public static final ProxyInfo DEFAULT = new ProxyInfo(null, null, null, null);

  private final String host;
  private final String port;
  private final String user;
  private final String password;

  public ProxyInfo(String host, String port, String user, String password) {
    this.host = host;
    this.port = port;
    this.user = user;
    this.password = password;
  }

  public String getHost() {
    return host;
  }

  public String getPort() {
    return port;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }

  /** True when the proxy asks for no credentials (user or password not given). */
  public boolean isAnonymous() {
    return user == null || password == null;
  }

  /** The setup program has no option for a proxy that inspects traffic. */
  public boolean isTrafficInspectionEnabled() {
    return false;
  }

  public static class ProxyInfoBuilder {

    private final String[] values;

    public ProxyInfoBuilder(CommandLine commandLine) {
      this.values = commandLine.getOptionValues("P");
    }

    /** Null when -P was not given. */
    public ProxyInfo build() {
      if (values == null || values.length == 0) {
        return null;
      }
      return new ProxyInfo(value(0), value(1), value(2), value(3));
    }

    private String value(int index) {
      return values.length > index ? values[index] : null;
    }
  }
}
