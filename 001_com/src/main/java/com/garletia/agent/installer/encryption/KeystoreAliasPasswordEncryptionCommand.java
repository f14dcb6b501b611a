/*
 * Encrypts the keystore alias password through the shared ConfigurationEncryptor. The executor
 * reports the outcome under the name keystoreAliasPassword.
 */
package com.garletia.agent.installer.encryption;

import com.garletia.agent.configuration.descriptor.ConfigurationEncryptor;
import com.garletia.agent.exception.AgentEncryptionException;

import java.io.IOException;

public class KeystoreAliasPasswordEncryptionCommand extends ConfigurationEncryptionCommand {

  public static final String NAME = "keystoreAliasPassword";

  public KeystoreAliasPasswordEncryptionCommand(ConfigurationEncryptor configurationEncryptor) {
    super(configurationEncryptor);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void execute() throws AgentEncryptionException, IOException {
    // Exceptions from the encryptor pass through unchanged, so the executor can tell a missing
    // secret, an already encrypted value and a failure apart.
    this.getConfigurationEncryptor().encryptKeystoreAliasPassword();
  }
}
