/*
 * Encrypts the keystore password through the shared ConfigurationEncryptor, and its outcome is
 * logged under keystorePassword.
 */
package com.garletia.agent.installer.encryption;

import com.garletia.agent.configuration.descriptor.ConfigurationEncryptor;
import com.garletia.agent.exception.AgentEncryptionException;

import java.io.IOException;

public class KeystorePasswordEncryptionCommand extends ConfigurationEncryptionCommand {

  public static final String NAME = "keystorePassword";

  public KeystorePasswordEncryptionCommand(ConfigurationEncryptor configurationEncryptor) {
    super(configurationEncryptor);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void execute() throws AgentEncryptionException, IOException {
    // Any encryptor exception reaches the executor unchanged. There, only AgentEncryptionException
    // marks the run as having an error.
    this.getConfigurationEncryptor().encryptKeystorePassword();
  }
}
