package com.garletia.agent.configuration.common;

/**
 * The Kerberos files used to authenticate with the HTTP proxy.
 */
public class ProxyKerberosConfiguration {

  private String krb5ConfigurationPath;
  private String jaasConfigurationPath;

  public String getKrb5ConfigurationPath() {
    return krb5ConfigurationPath;
  }

  public String getJaasConfigurationPath() {
    return jaasConfigurationPath;
  }
}
