package com.garletia.agent.transport;

/**
 * The answer to a request that a transport sent.
 */
public interface Response {

  int getCode();

  String getContentType();

  <T> T getBody(Class<T> type);
}
