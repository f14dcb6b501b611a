/*
 * Decides which EncryptionService implementation to hand to the Guice binder, based on the master
 * password property. The choice is made once, when the module is configured, so a password set
 * later does not change the binding.
 */
package com.garletia.agent.configuration.configuration.guice;

import com.google.inject.Binder;
import com.garletia.agent.configuration.Environment;
import com.garletia.agent.configuration.encryption.DefaultEncryptionService;
import com.garletia.agent.configuration.encryption.DisabledEncryptionService;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.configuration.properties.MasterPasswordProperty;
import com.garletia.agent.services.EncryptionService;

public class ConfigurationModuleProvider extends BaseModuleProvider {

    @Override
    protected void configureModule(Binder binder) {
        // A blank master password selects the disabled implementation; any other value selects the
        // password-based one.
        if (MasterPasswordProperty.newInstance(Environment.getInstance()).isBlank()) {
            bindNamedSingleton(binder, EncryptionService.class, DisabledEncryptionService.class);
        } else {
            bindNamedSingleton(binder, EncryptionService.class, DefaultEncryptionService.class);
        }
    }
}
