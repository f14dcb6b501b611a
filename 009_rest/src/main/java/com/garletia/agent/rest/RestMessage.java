/*
 * Mutable holder for the parts of an outgoing HTTP call: method, resource path, accepted and
 * content media types, query parameters, extra properties and body. Fields start with defaults
 * (GET, JSON content type, no accepted types, empty maps), so a caller only sets what differs.
 */
package com.garletia.agent.rest;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * This class holds the parts of an HTTP message
 */
public class RestMessage {

  private String method = "GET";
  private String resource;
  /**
   * Starts as an empty array, not null, so reading it before any setter never yields null.
   */
  private String[] acceptedTypes = new String[0];
  private String type = MediaType.APPLICATION_JSON;
  private MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
  private Map<String, Object> properties = new HashMap<>();
  private Object body;

  /**
   * Keeps the varargs array itself, with no copy; calling it with no arguments stores an empty
   * array.
   */
  public void setAcceptedTypes(String... acceptedTypes) {
    this.acceptedTypes = acceptedTypes;
  }

  public String getMethod() {
    return method;
  }

  public String getResource() {
    return resource;
  }

  public String getType() {
    return type;
  }

  public MultivaluedMap<String, String> getQueryParams() {
    return queryParams;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public Object getBody() {
    return body;
  }

  public String[] getAcceptedTypes() {
    return acceptedTypes;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Replaces the map reference, so passing null makes getQueryParams return null instead of the
   * default empty map.
   */
  public void setQueryParams(MultivaluedMap<String, String> queryParams) {
    this.queryParams = queryParams;
  }

  public void setProperties(Map<String, Object> properties) {
    this.properties = properties;
  }

  public void setBody(Object body) {
    this.body = body;
  }

}
