/*
 * Loads a keystore in the fixed format from either a file path or an open stream; the path
 * overload checks the file, opens it and hands the stream to the stream overload, which does the
 * actual loading.
 */
package com.garletia.agent.certificate;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class KeyStoreLoader {

    public KeyStore loadKeystore(Path file, char[] password)
            throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        // Missing paths and directories are rejected with FileNotFoundException before any stream
        // is opened.
        if (!Files.isRegularFile(file)) {
            throw new FileNotFoundException("Keystore not found at specified path");
        }

        try (InputStream hybridJKSIS = new FileInputStream(file.toFile())) {
            return loadKeystore(hybridJKSIS, password);
        }
    }

    public KeyStore loadKeystore(InputStream inputStream, char[] password)
            throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {

        KeyStore store = KeyStore.getInstance(CertificateConstants.KEYSTORE_FORMAT);
        // The stream overload takes ownership: the caller's stream is closed once loading ends,
        // whether it succeeds or throws.
        try (InputStream consoleKeystoreIn = inputStream) {
            // A wrong password or data in another format makes load throw, so no partially loaded
            // store is returned.
            store.load(consoleKeystoreIn, password);
        }
        return store;
    }
}
