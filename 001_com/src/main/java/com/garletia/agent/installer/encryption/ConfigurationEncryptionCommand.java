/*
 * Base for commands that encrypt one secret through a shared ConfigurationEncryptor. Subclasses
 * supply only a name and the encryptor method they call.
 */
package com.garletia.agent.installer.encryption;

import com.garletia.agent.configuration.descriptor.ConfigurationEncryptor;

public abstract class ConfigurationEncryptionCommand implements EncryptionCommand {
  private ConfigurationEncryptor configurationEncryptor;

  public ConfigurationEncryptionCommand(ConfigurationEncryptor configurationEncryptor) {
    this.configurationEncryptor = configurationEncryptor;
  }

  public ConfigurationEncryptor getConfigurationEncryptor() {
    return configurationEncryptor;
  }
}
