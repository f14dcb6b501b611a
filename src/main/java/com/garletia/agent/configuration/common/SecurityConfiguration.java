package com.garletia.agent.configuration.common;

/**
 * The "security" section of the descriptor: the agent's keystore and truststore. Passwords are
 * kept as the descriptor holds them (encrypted when a master password is used).
 */
public class SecurityConfiguration {

  private String keyStoreFile;
  private String keyStorePassword;
  private String keyStoreAlias;
  private String keyStoreAliasPassword;
  private String trustStoreFile;

  public String getKeyStoreFile() {
    return keyStoreFile;
  }

  public String getKeyStorePassword() {
    return keyStorePassword;
  }

  public String getKeyStoreAlias() {
    return keyStoreAlias;
  }

  public String getKeyStoreAliasPassword() {
    return keyStoreAliasPassword;
  }

  public String getTrustStoreFile() {
    return trustStoreFile;
  }
}
