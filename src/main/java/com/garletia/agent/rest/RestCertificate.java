package com.garletia.agent.rest;

import java.io.File;
import java.util.Optional;

/**
 * The "restSecurity" section of the REST transport, as the setup program writes it: the keystore
 * file (relative to the agent's configuration folder), its password, and the alias with its
 * password. The truststore is the one the setup program copies into the configuration folder.
 */
public class RestCertificate {

  private static final String CONFIGURATION_FOLDER_PROPERTY = "mule.agent.configuration.folder";
  private static final String TRUSTSTORE_FILE = "anypoint-truststore.jks";
  private static final String KEYSTORE_TYPE = "JKS";

  private String keyStoreFile;
  private String keystorePassword;
  private String keyStoreAlias;
  private String keyStoreAliasPassword;

  public String getKeyStoreType() {
    return KEYSTORE_TYPE;
  }

  public String getKeyStorePath() {
    return resolve(keyStoreFile).getPath();
  }

  public char[] getKeyStorePassword() {
    return keystorePassword == null ? null : keystorePassword.toCharArray();
  }

  public String getKeyPassword() {
    return keyStoreAliasPassword;
  }

  public Optional<File> getTrustStore() {
    File trustStore = resolve(TRUSTSTORE_FILE);
    return trustStore.isFile() ? Optional.of(trustStore) : Optional.empty();
  }

  public String getTrustStoreType() {
    return KEYSTORE_TYPE;
  }

  public char[] getTrustStorePassword() {
    return getKeyStorePassword();
  }

  private File resolve(String fileName) {
    File file = new File(fileName);
    String folder = System.getProperty(CONFIGURATION_FOLDER_PROPERTY);
    return file.isAbsolute() || folder == null ? file : new File(folder, fileName);
  }
}
