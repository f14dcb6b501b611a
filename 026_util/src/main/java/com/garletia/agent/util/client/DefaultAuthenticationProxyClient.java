/*
 * Sends JSON POST and PUT requests to paths resolved against a base URI, using an AsyncHttpClient
 * and ObjectMapper handed in by the factory. Each call serializes the body, applies the caller's
 * headers, forces a JSON Content-Type and blocks until the response arrives. Checked failures are
 * logged at warn without the cause and at debug with it, then rethrown wrapped in
 * RuntimeException. Callers therefore get a Response or an unchecked exception, and the status
 * code is not inspected here.
 */
package com.garletia.agent.util.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.agent.clients.AuthenticationProxyClient;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.Response;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DefaultAuthenticationProxyClient implements AuthenticationProxyClient {

  private static final Logger LOGGER = LogManager.getLogger(DefaultAuthenticationProxyClient.class);

  private final URI baseUrl;
  private final AsyncHttpClient client;
  private final ObjectMapper objectMapper;

  /**
   * Package-private so instances come from the factory in this package.
   */
  DefaultAuthenticationProxyClient(URI baseUrl, AsyncHttpClient client, ObjectMapper objectMapper) {
    this.baseUrl = baseUrl;
    this.client = client;
    this.objectMapper = objectMapper;
  }

  public <T> Response post(String path, T body, Map<String, Collection<String>> headers) {
    try {
      return client.preparePost(baseUrl.resolve(path).toString()).setBody(objectMapper.writeValueAsString(body))
          .setHeaders(headers).setHeader("Content-Type", "application/json").execute().get();
    } catch (JsonProcessingException e) {
      LOGGER.warn("There was an error serializing the request body.");
      LOGGER.debug("There was an error serializing the request body.", e);
      throw new RuntimeException(e);
    } catch (IOException e) {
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

  public <T> Response post(String path, T body) {
    // An empty header map, so the request carries no caller headers, only the forced Content-Type.
    return this.post(path, body, new HashMap<>(0));
  }

  public <T> Response put(String path, T body, Map<String, Collection<String>> headers) {
    try {
      // Mirrors post exactly, including URL resolution, header order and exception handling, but
      // issues a PUT.
      return client.preparePut(baseUrl.resolve(path).toString()).setBody(objectMapper.writeValueAsString(body))
          .setHeaders(headers).setHeader("Content-Type", "application/json").execute().get();
    } catch (JsonProcessingException e) {
      LOGGER.warn("There was an error serializing the request body.");
      LOGGER.debug("There was an error serializing the request body.", e);
      throw new RuntimeException(e);
    } catch (IOException e) {
      LOGGER.warn("There was an error sending put request to the auth proxy.");
      LOGGER.debug("There was an error sending put request to the auth proxy.", e);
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

  public <T> Response put(String path, T body) {
    // An empty header map, so the request carries no caller headers, only the forced Content-Type.
    return this.put(path, body, new HashMap<>(0));
  }

}
