/*
 * Picks the EncryptionService implementation when the module is configured: it reads the master
 * password property from the environment and binds NullEncryptionService as a named singleton when
 * that property is blank, or DefaultEncryptionService when it has a value.
 */
package com.garletia.agent.configuration.configuration.guice;

import com.google.inject.Binder;
import com.garletia.agent.configuration.Environment;
import com.garletia.agent.configuration.encryption.DefaultEncryptionService;
import com.garletia.agent.configuration.encryption.NullEncryptionService;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.configuration.properties.MasterPasswordProperty;
import com.garletia.agent.services.EncryptionService;

public class ConfigurationModuleProvider extends BaseModuleProvider {

  @Override
  protected void configureModule(Binder binder) {
    MasterPasswordProperty masterPasswordProperty = MasterPasswordProperty
        .newInstance(Environment.getInstance());

    if (masterPasswordProperty.isBlank()) {
      bindNamedSingleton(binder, EncryptionService.class, NullEncryptionService.class);
    } else {
      bindNamedSingleton(binder, EncryptionService.class, DefaultEncryptionService.class);
    }

  }
}
