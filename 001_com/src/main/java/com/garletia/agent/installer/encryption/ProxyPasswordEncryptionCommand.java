/*
 * Encrypts the proxy password through the shared ConfigurationEncryptor. Executor messages label
 * it with the plain name password.
 */
package com.garletia.agent.installer.encryption;

import com.garletia.agent.configuration.descriptor.ConfigurationEncryptor;
import com.garletia.agent.exception.AgentEncryptionException;

import java.io.IOException;

public class ProxyPasswordEncryptionCommand extends ConfigurationEncryptionCommand {

  public static final String NAME = "password";

  public ProxyPasswordEncryptionCommand(ConfigurationEncryptor configurationEncryptor) {
    super(configurationEncryptor);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void execute() throws AgentEncryptionException, IOException {
    // Exceptions propagate as thrown, and the executor decides whether each one is skipped, logged
    // or flagged.
    this.getConfigurationEncryptor().encryptProxyPassword();
  }

}
