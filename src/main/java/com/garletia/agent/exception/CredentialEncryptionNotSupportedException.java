package com.garletia.agent.exception;

/**
 * The runtime cannot decrypt encrypted client credentials, so they are written in plain text.
 */
public class CredentialEncryptionNotSupportedException extends AgentException {

  public CredentialEncryptionNotSupportedException(String message) {
    super(message);
  }
}
