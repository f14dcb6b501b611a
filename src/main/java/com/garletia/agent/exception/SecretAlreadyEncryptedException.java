/*
 * An AgentEncryptionException, so catching that base catches this too.
 */
package com.garletia.agent.exception;

public class SecretAlreadyEncryptedException extends AgentEncryptionException {

  public SecretAlreadyEncryptedException(String message) {
    super(message);
  }
}
