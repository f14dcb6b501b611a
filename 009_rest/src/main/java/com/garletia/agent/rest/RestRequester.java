/*
 * Turns a transport Request into a JAX-RS client call and wraps the reply as a transport Response.
 * request builds the URL, adds query parameters and headers, and invokes the call synchronously.
 * It then hands the raw response and a MessageBodyFactory to JerseyResponse, which decodes the
 * body only when asked, using a reader chosen for the requested type and media type.
 */
package com.garletia.agent.rest;

import com.garletia.agent.transport.Request;
import com.garletia.agent.transport.Response;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.ext.MessageBodyReader;

import org.glassfish.jersey.message.internal.MessageBodyFactory;

/**
 * This class makes REST requests given a request, a messageBodyFactory and a client
 */
public class RestRequester {

  @SuppressWarnings({"unchecked", "rawtypes"})
  public Response request(Request message, Client client, MessageBodyFactory messageBodyFactory) {
    WebTarget webTarget = client.target(message.getRootSource() + message.getResource());
    Map<String, String> queryParams = message.getQueryParams();
    // queryParam returns a new WebTarget, so the result must be reassigned; each key carries a
    // single value because the map is String to String.
    for (String param : queryParams.keySet()) {
      webTarget = webTarget.queryParam(param, queryParams.get(param));
    }
    // Each header becomes a single-value list in the multivalued map; the call is only built here
    // and runs at invoke.
    Invocation query =
        webTarget.request(message.getAcceptedTypes()).headers(new MultivaluedHashMap(message.getHeaders()))
            .build(message.getMethod(), Entity.entity(message.getBody(), message.getType()));

    return new JerseyResponse(query.invoke(), messageBodyFactory);
  }

  private final class JerseyResponse implements Response {

    private javax.ws.rs.core.Response response;
    private MessageBodyFactory messageBodyFactory;

    private JerseyResponse(javax.ws.rs.core.Response response, MessageBodyFactory messageBodyFactory) {
      this.response = response;
      this.messageBodyFactory = messageBodyFactory;
    }

    @Override
    public String getContentType() {
      // A response without a media type gives null instead of throwing.
      return response.getMediaType() == null ? null : response.getMediaType().toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public <T> T getBody(Class<T> type) {
      // Looks up a reader for the requested class and the response media type. If none is found,
      // it returns null and leaves the response unread and open.
      MessageBodyReader messageBodyReader =
          messageBodyFactory.getMessageBodyReader(type, type, new Annotation[] {}, response.getMediaType());
      if (messageBodyReader != null) {
        try {
          // Reads the raw entity stream. The finally block closes the response whether decoding
          // succeeds or throws, so a later call cannot read the body again. An IOException becomes
          // null.
          return (T) messageBodyReader.readFrom(type, type, new Annotation[] {}, response.getMediaType(),
                                                null, response.readEntity(InputStream.class));
        } catch (IOException e) {
          return null;
        } finally {
          response.close();
        }

      }
      return null;
    }

    @Override
    public int getCode() {
      return response.getStatus();
    }

  }

}
