/*
 * Turns the agent's proxy and proxy Kerberos sections into one ProxyAuthConfiguration for the
 * transport layer, and replaces a null section with a default-constructed one so the getters never
 * run on null.
 */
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
    ProxyConfiguration proxySection = proxy == null ? new ProxyConfiguration() : proxy;
    ProxyKerberosConfiguration kerberosSection = kerberos == null ? new ProxyKerberosConfiguration() : kerberos;
    // Host, port, user and password come from the proxy section and both file paths from the
    // Kerberos section, while the fifth argument is always false.
    return new ProxyAuthConfiguration(proxySection.getHost(), proxySection.getPort(), proxySection.getUser(), proxySection.getPassword(), false,
                                      kerberosSection.getKrb5ConfigurationPath(), kerberosSection.getJaasConfigurationPath());
  }
}
