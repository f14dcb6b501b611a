package com.garletia.agent.configuration.common;

import java.io.File;

/**
 * The "security" section of the descriptor: the agent's keystore and truststore. Passwords are
 * kept as the descriptor holds them (encrypted when a master password is used). The store files
 * are found in the agent's configuration folder, under their default names unless others are set.
 */
public class SecurityConfiguration {

  private static final String CONFIGURATION_FOLDER_PROPERTY = "mule.agent.configuration.folder";
  private static final String KEYSTORE_FILE = "mule-agent.jks";
  private static final String TRUSTSTORE_FILE = "anypoint-truststore.jks";

  private String keyStoreFile;
  private String keyStorePassword;
  private String keyStoreAlias;
  private String keyStoreAliasPassword;
  private String trustStoreFile;

  public String getKeyStoreFile() {
    return inConfigurationFolder(keyStoreFile, KEYSTORE_FILE);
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
    return inConfigurationFolder(trustStoreFile, TRUSTSTORE_FILE);
  }

  private static String inConfigurationFolder(String file, String defaultFile) {
    File storeFile = new File(file == null ? defaultFile : file);
    return storeFile.isAbsolute() ? storeFile.getPath()
        : new File(System.getProperty(CONFIGURATION_FOLDER_PROPERTY), storeFile.getPath()).getPath();
  }
}
