/* Stand-in for the transport security library (proxy settings of HTTP clients), which no registry serves; not the real library. */
package com.garletia.transport.security.proxy;

/**
 * An HTTP proxy and how to authenticate with it: basic (user and password) or Kerberos (krb5 and
 * JAAS files).
 */
public class ProxyAuthConfiguration {

  private final String host;
  private final Integer port;
  private final String user;
  private final String password;
  private final boolean trafficInspectionEnabled;
  private final String krb5ConfigurationPath;
  private final String jaasConfigurationPath;

  public ProxyAuthConfiguration(String host, Integer port, String user, String password,
                                boolean trafficInspectionEnabled, String krb5ConfigurationPath,
                                String jaasConfigurationPath) {
    this.host = host;
    this.port = port;
    this.user = user;
    this.password = password;
    this.trafficInspectionEnabled = trafficInspectionEnabled;
    this.krb5ConfigurationPath = krb5ConfigurationPath;
    this.jaasConfigurationPath = jaasConfigurationPath;
  }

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

  public boolean isTrafficInspectionEnabled() {
    return trafficInspectionEnabled;
  }

  public String getKrb5ConfigurationPath() {
    return krb5ConfigurationPath;
  }

  public String getJaasConfigurationPath() {
    return jaasConfigurationPath;
  }

  /**
   * A Kerberos proxy is usable when the proxy host and both the krb5 and the JAAS files are given.
   */
  public boolean isValidKerberosAuthConfiguration() {
    return host != null && krb5ConfigurationPath != null && jaasConfigurationPath != null;
  }
}
