/*
 * Checked base of SecretAlreadyEncryptedException and SecretNotFoundException, with an optional
 * cause.
 */
package com.garletia.agent.exception;

public class AgentEncryptionException extends AgentException {

  public AgentEncryptionException(String message) {
    super(message);
  }

  public AgentEncryptionException(String message, Throwable cause) {
    super(message, cause);
  }
}
