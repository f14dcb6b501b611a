package com.garletia.agent.configuration.encryption;

import com.garletia.agent.exception.AgentEncryptionException;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;

/**
 * Performs the encrypt and decrypt of values using a Master Password.
 */
public class DefaultPasswordEncryptor implements PasswordEncryptor {

  /**
   * Suffix of the encrypted value.
   */
  public static final String ENCRYPT_SUFFIX = "]";

  /**
   * Prefix of the encrypted value.
   */
  public static final String ENCRYPT_PREFIX = "![";

  /**
   * Delimiter of the algorithm in the encrypted value.
   */
  public static final String ENCRYPT_ALGORITHM_DELIMITER = ",";

  /**
   * Algorithm used to encrypt the values.
   */
  public static final String ENCRYPT_ALGORITHM = "PBEWITHSHA1ANDDESEDE";

  private final NullPasswordEncryptor nullPasswordEncryptor = new NullPasswordEncryptor();
  private StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();

  /**
   * Constructor with the Master Password
   *
   * @param masterPassword the password used to encrypt and decrypt the values.
   */
  public DefaultPasswordEncryptor(String masterPassword) {
    encryptor.setAlgorithm(ENCRYPT_ALGORITHM);
    encryptor.setPassword(masterPassword);
  }


  @Override
  public boolean isEncrypted(String value) {
    return value != null && value.startsWith(ENCRYPT_PREFIX + ENCRYPT_ALGORITHM + ENCRYPT_ALGORITHM_DELIMITER) && value.endsWith(ENCRYPT_SUFFIX);
  }

  @Override
  public String encrypt(String value) throws AgentEncryptionException {
    StringBuilder result = new StringBuilder();
    result.append(ENCRYPT_PREFIX);
    result.append(ENCRYPT_ALGORITHM);
    result.append(ENCRYPT_ALGORITHM_DELIMITER);
    try {
      String encrypted = encryptor.encrypt(value);
      result.append(encrypted);
    } catch (EncryptionOperationNotPossibleException ex) {
      throw new AgentEncryptionException("Error encrypting the value.", ex);
    }
    result.append(ENCRYPT_SUFFIX);
    return result.toString();
  }

  @Override
  public String decrypt(String value) throws AgentEncryptionException {

    if (!isEncrypted(value)) {
      if (nullPasswordEncryptor.isEncrypted(value)) {
        throw new AgentEncryptionException("Error decrypting the value, it's not recognized as a valid encrypted value.");
      }
      return value;
    }

    value = value.subSequence(ENCRYPT_PREFIX.length() + ENCRYPT_ALGORITHM.length() + ENCRYPT_ALGORITHM_DELIMITER.length(), value.length() - ENCRYPT_SUFFIX.length()).toString();
    try {
      return encryptor.decrypt(value);
    } catch (
        EncryptionOperationNotPossibleException ex) {
      throw new AgentEncryptionException("Error decrypting the value.", ex);
    }
  }
}
