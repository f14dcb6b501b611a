package com.garletia.agent.transport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A request that the agent sends through its transports: method, resource (relative, without a
 * leading slash) and a body, sent as JSON by default.
 */
public class Request {

  private String method = "GET";
  private String resource;
  private Object body;
  private String type = "application/json";
  private String rootSource;
  private String[] acceptedTypes = new String[0];
  private Map<String, String> queryParams = new HashMap<>();
  private Map<String, String> headers = new HashMap<>();

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public String getResource() {
    return resource;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }

  public Object getBody() {
    return body;
  }

  public void setBody(Object body) {
    this.body = body;
  }

  public String getType() {
    return type;
  }

  public String getRootSource() {
    return rootSource;
  }

  /**
   * The address that a resource is relative to, for transports that call one (e.g. http://host:port/).
   */
  public void setRootSource(String rootSource) {
    this.rootSource = rootSource;
  }

  public String[] getAcceptedTypes() {
    return acceptedTypes;
  }

  public Map<String, String> getQueryParams() {
    return queryParams;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  /**
   * Replaces each {key} of the resource with its value, URL-encoded.
   */
  public void resolveResourceTemplate(Map<String, String> values) throws UnsupportedEncodingException {
    for (Map.Entry<String, String> value : values.entrySet()) {
      resource = resource.replace("{" + value.getKey() + "}", URLEncoder.encode(value.getValue(), "UTF-8"));
    }
  }
}
