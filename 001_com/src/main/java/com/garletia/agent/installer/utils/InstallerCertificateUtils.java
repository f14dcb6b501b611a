/*
 * Checks that a keystore file opens with its store password and holds a key under the given alias
 * that the alias password can read, printing a hint to standard output and returning false on any
 * failure.
 */
package com.garletia.agent.installer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Objects;

public class InstallerCertificateUtils {

    public static final String KEYSTORE_FILE = "mule-agent.jks";
    public static final String TRUSTSTORE_FILE = "anypoint-truststore.jks";
    public static final String OLD_TRUSTSTORE_FILE = "truststore.jks";

    public static boolean validateKeystoreAlias(File keystoreFile, String keystorePassword, String keystoreAlias, String keystoreAliasPassword) {

        KeyStore keyStore;
        try {
            // The JVM's default keystore type is used, so whether a JKS file loads depends on that
            // default. Any load failure ends in false, including a missing file, a wrong format or
            // password, or a null store password.
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            try (FileInputStream keyStoreInputStream = new FileInputStream(keystoreFile)) {
                keyStore.load(keyStoreInputStream, keystorePassword.toCharArray());
            }
        } catch (Exception e) {
            System.out.println("Could not load keystore. Please check the location is right, it is under JKS format and the password is correct");
            return false;
        }

        // A missing alias, and any exception while reading the key (a null alias password too), yield false.
        try {
            Objects.requireNonNull(keyStore.getKey(keystoreAlias, keystoreAliasPassword.toCharArray()));
            return true;
        } catch (Exception e) {
            System.out.println("Could not validate keystoreAlias. Please check if the alias and the password are correct");
            return false;
        }
    }

}
