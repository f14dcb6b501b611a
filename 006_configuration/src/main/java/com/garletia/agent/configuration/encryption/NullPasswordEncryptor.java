/*
 * Passes values through unchanged when there is no master password: encrypt only logs a warning,
 * and decrypt refuses values wrapped in the "![" and "]" markers shared with
 * DefaultPasswordEncryptor.
 */
package com.garletia.agent.configuration.encryption;

import com.garletia.agent.exception.AgentEncryptionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Default Password encryption that doesn't encrypt anything.
 */
public class NullPasswordEncryptor implements PasswordEncryptor {

  public static final Logger LOGGER = LogManager.getLogger(NullPasswordEncryptor.class);

  @Override
  public boolean isEncrypted(String value) {
    // Looser than DefaultPasswordEncryptor.isEncrypted, since any algorithm name matches; that
    // class relies on this to reject marked values it cannot parse. Null gives false.
    return value != null && value.startsWith(DefaultPasswordEncryptor.ENCRYPT_PREFIX) && value.endsWith(DefaultPasswordEncryptor.ENCRYPT_SUFFIX);
  }

  @Override
  public String encrypt(String value) throws AgentEncryptionException {
    LOGGER.warn("The value cannot be encrypted since there is no Master Password provided on the Mule start up.");
    return value;
  }

  @Override
  public String decrypt(String value) throws AgentEncryptionException {
    if (isEncrypted(value)) {
      // Throwing keeps a marked value from being used as a literal.
      throw new AgentEncryptionException("The value '" + value + "' cannot be decrypted since no Master Password was provided at Mule start up.");
    }
    return value;
  }
}
