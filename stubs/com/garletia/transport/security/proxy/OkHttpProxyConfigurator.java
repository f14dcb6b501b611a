/* Stand-in for the transport security library (proxy settings of HTTP clients), which no registry serves; not the real library. */
package com.garletia.transport.security.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.function.Consumer;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

/**
 * Puts an HTTP proxy, and its basic authentication when a user and password are given, on an
 * OkHttp client. Without a proxy host the builder is returned unchanged. Kerberos authentication
 * with the proxy is not supported here: it is reported and the proxy is used without it.
 */
public class OkHttpProxyConfigurator {

  private final Consumer<String> log;

  public OkHttpProxyConfigurator(Consumer<String> log) {
    this.log = log;
  }

  public OkHttpClient.Builder configure(OkHttpClient.Builder builder, ProxyAuthConfiguration configuration) {
    if (configuration == null || configuration.getHost() == null || configuration.getHost().isEmpty()) {
      return builder;
    }
    log.accept(String.format("Using the proxy %s:%s", configuration.getHost(), configuration.getPort()));
    builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(configuration.getHost(), configuration.getPort())));
    if (configuration.getKrb5ConfigurationPath() != null || configuration.getJaasConfigurationPath() != null) {
      log.accept("Kerberos authentication with the proxy is not supported; the proxy is used without it");
    }
    if (configuration.getUser() != null && configuration.getPassword() != null) {
      String credentials = Credentials.basic(configuration.getUser(), configuration.getPassword());
      builder.proxyAuthenticator((route, response) -> {
        if (response.request().header("Proxy-Authorization") != null) {
          return null; // these credentials were refused already
        }
        return response.request().newBuilder().header("Proxy-Authorization", credentials).build();
      });
    }
    return builder;
  }
}
