/*
 * Builds a RuntimeEncrypter from an encryption key, a Mule runtime version and a
 * RuntimeVersionService, which are set through chained add methods before build is called. build
 * returns null when no key was set. It throws CredentialEncryptionNotSupportedException when the
 * service says that runtime version cannot take encrypted credentials. Otherwise it creates the
 * encrypter and encrypts a fixed sample string once, so an unusable key fails inside build as an
 * IllegalArgumentException. A version service must be set whenever a key is set.
 */
package com.garletia.agent.installer;

import com.garletia.agent.exception.CredentialEncryptionNotSupportedException;
import com.garletia.agent.services.RuntimeVersionService;

public class RuntimeEncrypterBuilder {

  /**
   * A fixed plaintext used only as trial input when validating a new encrypter; its result is
   * discarded.
   */
  private static final String USER_AGENT = "Mozilla/5.0";

  private RuntimeVersionService runtimeVersionService;
  private String muleVersion;
  private String encryptionKey;

  private RuntimeEncrypterBuilder() {
    // Private constructor
  }

  public static RuntimeEncrypterBuilder newInstance() {
    return new RuntimeEncrypterBuilder();
  }

  public RuntimeEncrypterBuilder addRuntimeVersionService(RuntimeVersionService runtimeVersionService) {
    this.runtimeVersionService = runtimeVersionService;
    return this;
  }

  public RuntimeEncrypterBuilder addMuleVersion(String muleVersion) {
    this.muleVersion = muleVersion;
    return this;
  }

  public RuntimeEncrypterBuilder addEncryptionKey(String encryptionKey) {
    this.encryptionKey = encryptionKey;
    return this;
  }

  /**
   * The key check runs first, so without a key neither the version service nor the version is
   * touched and null is returned.
   */
  public RuntimeEncrypter build() throws CredentialEncryptionNotSupportedException {
    if (encryptionKey == null) {
      return null;
    }
    if (!runtimeVersionService.supportsEncryptedCredentials(muleVersion)) {
      throw new CredentialEncryptionNotSupportedException(
              String.format(
                      "Current runtime version %s does not support encrypted credentials."
                              + " Skipping credentials encryption.",
                      muleVersion));
    }
    RuntimeEncrypter runtimeEncrypter = new RuntimeEncrypter(encryptionKey);
    validateRuntimeEncrypter(runtimeEncrypter);
    return runtimeEncrypter;
  }

  /**
   * Any exception from the trial encryption is rethrown as IllegalArgumentException, and the
   * message is taken from that exception's cause.
   */
  private void validateRuntimeEncrypter(RuntimeEncrypter runtimeEncrypter) {
    try {
      if (runtimeEncrypter != null) {
        runtimeEncrypter.encrypt(USER_AGENT);
      }
    } catch (Exception e) {
      throw new IllegalArgumentException(String.format(
              "Error trying to encrypt using the given encryption configuration: %s",
              e.getCause().getMessage()));
    }
  }

  /**
   * These protected getters expose the builder state to subclasses and to code in the same
   * package.
   */
  protected RuntimeVersionService getRuntimeVersionService() {
    return runtimeVersionService;
  }

  protected String getMuleVersion() {
    return muleVersion;
  }

  protected String getEncryptionKey() {
    return encryptionKey;
  }
}
