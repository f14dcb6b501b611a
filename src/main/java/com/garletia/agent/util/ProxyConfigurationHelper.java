package com.garletia.agent.util;

import com.garletia.agent.configuration.common.ProxyConfiguration;
import com.garletia.agent.configuration.common.ProxyKerberosConfiguration;
import com.garletia.transport.security.proxy.ProxyAuthConfiguration;

/**
 * Merges the descriptor's proxy sections into one proxy authentication configuration.
 */
public class ProxyConfigurationHelper {

  private ProxyConfigurationHelper() {}

  /**
   * Never null: missing sections give empty values (no proxy).
   */
  public static ProxyAuthConfiguration createProxyAuthConfiguration(ProxyConfiguration proxy,
                                                                    ProxyKerberosConfiguration kerberos) {
    ProxyConfiguration p = proxy == null ? new ProxyConfiguration() : proxy;
    ProxyKerberosConfiguration k = kerberos == null ? new ProxyKerberosConfiguration() : kerberos;
    return new ProxyAuthConfiguration(p.getHost(), p.getPort(), p.getUser(), p.getPassword(), false,
                                      k.getKrb5ConfigurationPath(), k.getJaasConfigurationPath());
  }
}
