/*
 * Encrypts and decrypts configuration secrets with a jasypt password-based encryptor that the
 * constructor sets up once from a master password. Encrypted output is wrapped as a marked string
 * that names the algorithm. decrypt only unwraps values that EncryptionUtils recognises as
 * PBE-wrapped: plain values come back unchanged, and values marked with some other cipher are
 * rejected. The master password is read from a system property first and from an environment
 * variable after that.
 */
package com.garletia.agent.configuration.encryption;

import com.garletia.agent.exception.AgentEncryptionException;
import com.garletia.agent.exception.SecretAlreadyEncryptedException;
import com.garletia.agent.services.EncryptionService;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;

@Singleton
@Named("DefaultEncryptionService")
public class DefaultEncryptionService implements EncryptionService {

  public static final String MASTER_PASSWORD_PROPERTY =
      "mule.agent.configuration.password";
  public static final String MASTER_PASSWORD_ENVVAR =
      "AGENT_VAR_master_password";

  private StandardPBEStringEncryptor encryptor;

  /**
   * The encryptor is configured before any call, so encrypt and decrypt share one algorithm and
   * one password for the life of the singleton.
   */
  public DefaultEncryptionService()
  {
    String masterPassword = getMasterPassword();
    this.encryptor = new StandardPBEStringEncryptor();
    this.encryptor.setAlgorithm("PBEWITHSHA1ANDDESEDE");
    this.encryptor.setPassword(masterPassword);
  }

  @Override
  public String encrypt(String value) throws AgentEncryptionException {

    // Refusing input that is already wrapped keeps a secret from being wrapped twice.
    if (EncryptionUtils.isEncryptedWithPBECipher(value)) {
      throw new SecretAlreadyEncryptedException("The secret is encrypted");
    }

    // Encrypted values are written as ![ALGORITHM,ciphertext]
    StringBuilder result = new StringBuilder();
    result.append("![")
          .append("PBEWITHSHA1ANDDESEDE")
          .append(",");

    try {
      // A jasypt failure is rethrown as AgentEncryptionException, with the original exception kept
      // as the cause.
      String encrypted = this.encryptor.encrypt(value);
      result.append(encrypted);
    } catch (EncryptionOperationNotPossibleException ex) {
      throw new AgentEncryptionException("Error encrypting the value.", ex);
    }

    result.append("]");

    return result.toString();
  }

  @Override
  public String decrypt(String value) throws AgentEncryptionException {
    return decrypt(value.toCharArray());
  }

  @Override
  public String decrypt(char[] value) throws AgentEncryptionException {
    // The char array is copied into a builder, so the String overload and this one run the same
    // marker checks on the same text.
    StringBuilder valueAsString = new StringBuilder().append(value);
    if (!EncryptionUtils.isEncryptedWithPBECipher(valueAsString.toString())) {
      if (EncryptionUtils.isEncryptedWithUnknownCipher(valueAsString.toString())) {
        throw new AgentEncryptionException("Error decrypting the value, it's "
                                           + "not recognized as a valid encrypted value.");
      }

      // Neither marker matched, so the value is treated as plain text and returned as it is.
      return valueAsString.toString();
    }

    // Only the ciphertext taken out of the wrapper is passed to the encryptor.
    String encryptedValue = EncryptionUtils.getEncryptedValue(valueAsString.toString());
    try {
      return this.encryptor.decrypt(encryptedValue);
    } catch (EncryptionOperationNotPossibleException ex) {
      throw new AgentEncryptionException("Error decrypting the value.", ex);
    }
  }

  /**
   * A blank or missing property falls back to the environment variable, and System.getenv returns
   * null when that is unset too.
   */
  String getMasterPassword() {
    if (StringUtils.isNotBlank(System.getProperty(MASTER_PASSWORD_PROPERTY))) {
      return System.getProperty(MASTER_PASSWORD_PROPERTY);
    }

    return System.getenv(MASTER_PASSWORD_ENVVAR);
  }
}
