package com.garletia.agent.installer;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Builds the java.net.Proxy of the registration request from the -P values.
 */
public class ProxyBuilder {

  private ProxyInfo proxyInfo;

  private ProxyBuilder() {
  }

  public static ProxyBuilder newInstance() {
    return new ProxyBuilder();
  }

  public ProxyBuilder addProxyInfo(ProxyInfo proxyInfo) {
    this.proxyInfo = proxyInfo;
    return this;
  }

  /** Null (a direct connection) without a proxy host. */
  public Proxy build() {
    if (proxyInfo == null || proxyInfo.getHost() == null) {
      return null;
    }
    int port = Integer.parseInt(proxyInfo.getPort() == null ? "8080" : proxyInfo.getPort().trim());
    return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyInfo.getHost(), port));
  }
}
