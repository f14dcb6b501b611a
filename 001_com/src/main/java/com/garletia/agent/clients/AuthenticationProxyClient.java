/*
 * Contract for a closeable HTTP client that sends POST and PUT requests with a typed body and
 * optional multi-valued headers, returning async-http-client responses.
 */
package com.garletia.agent.clients;

import java.io.Closeable;
import java.util.Collection;
import java.util.Map;

import org.asynchttpclient.Response;

public interface AuthenticationProxyClient extends Closeable {
  <T> Response post(String uri, T body, Map<CharSequence, Collection<String>> headers);
  <T> Response post(String uri, T body);
  <T> Response put(String uri, T body, Map<CharSequence, Collection<String>> headers);
  <T> Response put(String uri, T body);
  @Override
  void close();
}
