/*
 * Builds an EncryptionService without Guice, using the same master password check as the module
 * provider. A blank password yields NullEncryptionService, which returns values unencrypted.
 */
package com.garletia.agent.configuration.encryption;

import com.garletia.agent.configuration.Environment;
import com.garletia.agent.configuration.properties.MasterPasswordProperty;
import com.garletia.agent.services.EncryptionService;

public class EncryptionServiceBuilder {
    private EncryptionServiceBuilder() {

    }

    public static EncryptionServiceBuilder newInstance() {
        return new EncryptionServiceBuilder();
    }

    /**
     * Each call constructs a new instance, so a DefaultEncryptionService rereads the master
     * password every time.
     */
    public EncryptionService build() {
        if (MasterPasswordProperty.newInstance(Environment.getInstance()).isBlank()) {
            return new NullEncryptionService();
        } else {
            return new DefaultEncryptionService();
        }
    }


}
