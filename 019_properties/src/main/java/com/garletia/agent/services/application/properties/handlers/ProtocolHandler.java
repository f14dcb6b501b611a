package com.garletia.agent.services.application.properties.handlers;

/**
 * Defines behaviour to handle different application property protocols.
 */
public interface ProtocolHandler {

  /**
   * Returns true if the protocol that is handled by this handler matches with the provided value.
   *
   * @param value the property value to check.
   * @return true if this handler supports the value.
   */
  boolean supports(String value);

  /**
   * Resolves the value considering the protocol.
   *
   * @param value that has the protocol.
   * @return The value of the property.
   * @throws Exception that happens during property resolution.
   */
  String resolve(String value) throws Exception;
}
