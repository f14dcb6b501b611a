/*
 * Sends JSON request bodies to the authentication proxy and blocks until the response arrives.
 * Each call resolves the given path against the base URI, serializes the body with the shared
 * ObjectMapper, applies the caller's headers and then forces a JSON content type. Every failure is
 * logged twice, as a short warning and as a debug entry with the stack trace, and then rethrown
 * unchecked. The header-less overloads delegate with an empty map, and close releases the single
 * AsyncHttpClient that all requests share.
 */
package com.garletia.agent.util.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.agent.clients.AuthenticationProxyClient;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.Response;

public final class DefaultAuthenticationProxyClient implements AuthenticationProxyClient {

  private static final Logger LOGGER = LogManager.getLogger(DefaultAuthenticationProxyClient.class);

  private final URI baseUrl;

  private final AsyncHttpClient client;

  private final ObjectMapper objectMapper;

  /**
   * Package-private so that DefaultAuthenticationProxyFactory, which is in the same package,
   * builds instances with an already configured client and base URI.
   */
  DefaultAuthenticationProxyClient(URI baseUrl, AsyncHttpClient client, ObjectMapper objectMapper) {
    this.baseUrl = baseUrl;
    this.client = client;
    this.objectMapper = objectMapper;
  }

  @Override
  public <T> Response post(String path, T body, Map<CharSequence, Collection<String>> headers) {
    try {
      return this.client
          .preparePost(this.baseUrl.resolve(path).toString())
          .setBody(this.objectMapper.writeValueAsBytes(body))
          .setHeaders(headers)
          .setHeader("Content-Type", "application/json")
          .execute()
          .get();
    } catch (IOException e) {
      // JsonProcessingException is a subclass of IOException, so a body that cannot be serialized
      // also ends up here.
      LOGGER.warn("There was an error sending post request to the auth proxy.");
      LOGGER.debug("There was an error sending post request to the auth proxy.", e);
      throw new RuntimeException(e);
    } catch (InterruptedException e) {
      LOGGER.warn("There was an error retrieving the response from a post request to the auth proxy.");
      LOGGER.debug("There was an error retrieving the response from a post request to the auth proxy.", e);
      throw new RuntimeException(e);
    } catch (ExecutionException e) {
      LOGGER.warn("There was an error executing a post request to the auth proxy.");
      LOGGER.debug("There was an error executing a post request to the auth proxy.", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public <T> Response post(String path, T body) {
    // Gives an empty header map, so only the forced Content-Type header is sent.
    return post(path, body, new HashMap<>(0));
  }

  @Override
  public <T> Response put(String path, T body, Map<CharSequence, Collection<String>> headers) {
    try {
      return this.client
          .preparePut(this.baseUrl.resolve(path).toString())
          .setBody(this.objectMapper.writeValueAsBytes(body))
          .setHeaders(headers)
          .setHeader("Content-Type", "application/json")
          .execute()
          .get();
    } catch (JsonProcessingException e) {
      // The only checked IOException this chain can throw comes from writeValueAsBytes, so
      // catching the Jackson subtype is enough here.
      LOGGER.warn("There was an error serializing the request body.");
      LOGGER.debug("There was an error serializing the request body.", e);
      throw new RuntimeException(e);
    } catch (InterruptedException e) {
      LOGGER.warn("There was an error retrieving the response from a put request to the auth proxy.");
      LOGGER.debug("There was an error retrieving the response from a put request to the auth proxy.", e);
      throw new RuntimeException(e);
    } catch (ExecutionException e) {
      LOGGER.warn("There was an error executing a put request to the auth proxy.");
      LOGGER.debug("There was an error executing a put request to the auth proxy.", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public <T> Response put(String path, T body) {
    return put(path, body, new HashMap<CharSequence, Collection<String>>(0));
  }

  @Override
  public void close() {
    try {
      // Closing this client stops the HTTP client that every request from this instance uses.
      this.client.close();
    } catch (IOException e) {
      LOGGER.warn("The connection could not be closed.");
      LOGGER.debug("The connection could not be closed.", e);
      throw new RuntimeException(e);
    }
  }
}
