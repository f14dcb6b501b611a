package com.garletia.agent.jackson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Gives Jersey's JSON provider a mapper that ignores properties the target class does not have.
 */
@Provider
public class AllowUnknownPropertiesContextResolver implements ContextResolver<ObjectMapper> {

  private final ObjectMapper mapper =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  @Override
  public ObjectMapper getContext(Class<?> type) {
    return mapper;
  }
}
