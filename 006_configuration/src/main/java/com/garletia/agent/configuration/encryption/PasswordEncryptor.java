package com.garletia.agent.configuration.encryption;

import com.garletia.agent.exception.AgentEncryptionException;

/**
 * Performs the encrypt and decrypt of values using a Master Password.
 */
public interface PasswordEncryptor {

  /**
   * Indicates if a value is encrypted.
   *
   * @param value the value that will be evaluated.
   * @return true if is encrypted, false otherwise.
   */
  boolean isEncrypted(String value);

  /**
   * Encrypts a value.
   *
   * @param value the value to encrypt.
   * @return the encrypted value.
   * @throws AgentEncryptionException when it was not possible to encrypt the value.
   */
  String encrypt(String value) throws AgentEncryptionException;

  /**
   * Decrypts a value.
   *
   * @param value the value to decrypt.
   * @return the decrypted value.
   * @throws AgentEncryptionException when it was not possible to decrypt the value.
   */
  String decrypt(String value) throws AgentEncryptionException;

}
