/*
 * Handles secrets without any encryption, for runs started with no master password. encrypt logs a
 * warning and returns the value unchanged. decrypt returns its input as text, except when the
 * input carries an unknown-cipher marker, which it rejects with an exception that names the value.
 */
package com.garletia.agent.configuration.encryption;

import com.garletia.agent.exception.AgentEncryptionException;
import com.garletia.agent.services.EncryptionService;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
@Named("NullEncryptionService")
public class NullEncryptionService implements EncryptionService {

  public static final Logger LOGGER = LogManager.getLogger(NullEncryptionService.class);

  @Override
  public String encrypt(String value) throws AgentEncryptionException {
    LOGGER.warn("The value cannot be encrypted since there is no Master "
                + "Password provided on the Mule start up.");

    return value;
  }

  @Override
  public String decrypt(String value) throws AgentEncryptionException {
    return decrypt(value.toCharArray());
  }

  @Override
  public String decrypt(char[] value) throws AgentEncryptionException {
    // The String overload reaches this method through toCharArray, so both overloads share this
    // single check.
    StringBuilder valueAsString = new StringBuilder().append(value);
    if (EncryptionUtils.isEncryptedWithUnknownCipher(valueAsString.toString())) {
      throw new AgentEncryptionException("The value '" + valueAsString.toString()
                                         + "' cannot be decrypted since no Master Password"
                                         + " was provided at Mule start up.");
    }

    return valueAsString.toString();
  }
}
