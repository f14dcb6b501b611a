/*
 * Sends JSON POST and PUT requests to an authentication proxy through a shared OkHttpClient. Each
 * request sets an Accept header, adds the caller's headers and serializes the body with the
 * ObjectMapper. It then resolves the endpoint against the base URI and passes the call to an
 * adapter that returns an async-http-client Response. Failures are logged and rethrown unchecked.
 * close releases the client's threads, pooled connections and cache, so the client is not usable
 * afterwards.
 */
package com.garletia.agent.util.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.agent.clients.AuthenticationProxyClient;
import com.garletia.agent.clients.adapters.OkHttpCallAsyncHttpResponseAdapter;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.asynchttpclient.Response;

public final class KerberosAuthenticationProxyClient implements AuthenticationProxyClient {

  private static final Logger LOGGER = LogManager.getLogger(KerberosAuthenticationProxyClient.class);

  private final URI baseUrl;
  private final OkHttpClient okHttpClient;
  private final ObjectMapper objectMapper;

  KerberosAuthenticationProxyClient(URI baseUrl, OkHttpClient okHttpClient, ObjectMapper objectMapper) {
    this.baseUrl = baseUrl;
    this.okHttpClient = okHttpClient;
    this.objectMapper = objectMapper;
  }

  @Override
  public <T> Response post(String endpoint, T body, Map<CharSequence, Collection<String>> headers) {
    try {
      // Accept is set before the caller's headers, so a caller Accept value is appended alongside
      // it, while an empty-valued Accept replaces it.
      Request.Builder requestBuilder = new Request.Builder()
          .header("Accept", "application/json");
      addHeaders(headers, requestBuilder);
      // Serialization failures surface as JsonProcessingException, a subtype of IOException, so
      // they land in the same catch as send failures.
      RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), objectMapper.writeValueAsBytes(body));
      requestBuilder.url(baseUrl.resolve(endpoint).toString()).post(requestBody);
      Request request = requestBuilder.build();
      return new OkHttpCallAsyncHttpResponseAdapter().performRequest(okHttpClient, request);
    } catch (IOException e) {
      LOGGER.warn("There was an error sending post request to the auth proxy.");
      LOGGER.debug("There was an error sending post request to the auth proxy.", e);
      throw new RuntimeException("There was an error sending post request to the auth proxy", e);
    }
  }

  @Override
  public <T> Response post(String endpoint, T body) {
    // An empty map means only the Accept header is sent.
    return this.post(endpoint, body, new HashMap<>(0));
  }

  @Override
  public <T> Response put(String endpoint, T body, Map<CharSequence, Collection<String>> headers) {
    try {
      Request.Builder requestBuilder = new Request.Builder()
          .header("Accept", "application/json");
      addHeaders(headers, requestBuilder);
      RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), objectMapper.writeValueAsBytes(body));
      requestBuilder.url(baseUrl.resolve(endpoint).toString()).put(requestBody);
      Request request = requestBuilder.build();
      return new OkHttpCallAsyncHttpResponseAdapter().performRequest(okHttpClient, request);
    } catch (JsonProcessingException e) {
      LOGGER.warn("There was an error serializing the request body.");
      LOGGER.debug("There was an error serializing the request body.", e);
      throw new RuntimeException(e);
    } catch (IOException e) {
      LOGGER.warn("There was an error sending post request to the auth proxy.");
      LOGGER.debug("There was an error sending post request to the auth proxy.", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public <T> Response put(String endpoint, T body) {
    return this.put(endpoint, body, new HashMap<>(0));
  }

  @Override
  public void close() {
    // Stopping the dispatcher's executor ends the threads used for queued calls. Evicting the pool
    // closes idle connections.
    okHttpClient.dispatcher().executorService().shutdown();
    okHttpClient.connectionPool().evictAll();
    // A cache exists only if the client was built with one, so null means there is nothing to
    // close.
    if (okHttpClient.cache() != null) {
      try {
        okHttpClient.cache().close();
      } catch (IOException e) {
        LOGGER.error("The connection could not be closed.");
        LOGGER.debug("The connection could not be closed.", e);
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Adds each value as a separate header line under the same name. An empty collection instead
   * sets a single empty value through header(), which also removes any earlier value for that
   * name.
   */
  private static void addHeaders(Map<CharSequence, Collection<String>> headers, Request.Builder requestBuilder) {
    headers.forEach((headerName, values) -> {
      if (values.isEmpty()) {
        requestBuilder.header(headerName.toString(), "");
      } else {
        values.forEach(value -> requestBuilder.addHeader(headerName.toString(), value));
      }
    });
  }
}
