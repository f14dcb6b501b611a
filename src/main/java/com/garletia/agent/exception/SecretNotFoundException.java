/*
 * An AgentEncryptionException, so catching that base catches this too.
 */
package com.garletia.agent.exception;

public class SecretNotFoundException extends AgentEncryptionException {

  public SecretNotFoundException(String message) {
    super(message);
  }
}
