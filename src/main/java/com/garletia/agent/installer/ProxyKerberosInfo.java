package com.garletia.agent.installer;

/**
 * Kerberos files for a proxy that asks for Kerberos authentication. The setup program has no option
 * for them, so only the empty DEFAULT is used.
 */
public class ProxyKerberosInfo {

  public static final ProxyKerberosInfo DEFAULT = new ProxyKerberosInfo(null, null);

  private final String krb5ConfigurationPath;
  private final String jaasConfigurationPath;

  public ProxyKerberosInfo(String krb5ConfigurationPath, String jaasConfigurationPath) {
    this.krb5ConfigurationPath = krb5ConfigurationPath;
    this.jaasConfigurationPath = jaasConfigurationPath;
  }

  public String getKrb5ConfigurationPath() {
    return krb5ConfigurationPath;
  }

  public String getJaasConfigurationPath() {
    return jaasConfigurationPath;
  }
}
