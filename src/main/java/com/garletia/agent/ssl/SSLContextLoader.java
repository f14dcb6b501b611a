/*
 * Builds the key and trust material for the agent's TLS connections and hands it to an SSLContext.
 * The Builder creates one KeyManagerFactory and, unless the public truststore is chosen, one
 * TrustManagerFactory. Both stores are read with the same keystore type. loadKeyStore must run
 * before build, because init reads the key managers unconditionally. Trust loading is optional,
 * and without it init leaves trust to the JVM's defaults.
 */
package com.garletia.agent.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Loads the agent's keystore (its client certificate) and truststore into an SSLContext. With the
 * public truststore, the JVM's default trust managers are used and the agent's truststore is not
 * read.
 */
public class SSLContextLoader {

  private final KeyManagerFactory keyManagerFactory;
  /**
   * Null when the public truststore is used or loadTrustStore was never called.
   */
  private final TrustManagerFactory trustManagerFactory;

  private SSLContextLoader(KeyManagerFactory keyManagerFactory, TrustManagerFactory trustManagerFactory) {
    this.keyManagerFactory = keyManagerFactory;
    this.trustManagerFactory = trustManagerFactory;
  }

  /**
   * Passing null trust managers makes SSLContext.init fall back to the default trust managers, and
   * the null SecureRandom selects the default source.
   */
  public void init(SSLContext sslContext) throws KeyManagementException {
    sslContext.init(keyManagerFactory.getKeyManagers(),
                    trustManagerFactory == null ? null : trustManagerFactory.getTrustManagers(), null);
  }

  /**
   * The factory of the agent's own truststore, or null when the public truststore is used.
   */
  public TrustManagerFactory getTrustManagerFactory() {
    return trustManagerFactory;
  }

  public static class Builder {

    private final boolean usePublicTrustStore;
    private final String keystoreType;
    private KeyManagerFactory keyManagerFactory;
    private TrustManagerFactory trustManagerFactory;

    public Builder(boolean usePublicTrustStore, String keystoreType) {
      this.usePublicTrustStore = usePublicTrustStore;
      this.keystoreType = keystoreType;
    }

    public Builder loadKeyStore(String file, char[] storePassword, char[] keyPassword)
        throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException {
      // The default algorithm is taken from the JVM's security configuration.
      keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // The key password unlocks the private key entries and may differ from the password of the
      // store itself.
      keyManagerFactory.init(load(file, storePassword), keyPassword);
      return this;
    }

    public Builder loadTrustStore(String file, char[] password)
        throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
      // With the public truststore the given file is never opened, so its path and password go
      // unused.
      if (!usePublicTrustStore) {
        trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(load(file, password));
      }
      return this;
    }

    public SSLContextLoader build() {
      return new SSLContextLoader(keyManagerFactory, trustManagerFactory);
    }

    /**
     * Shared by both stores, so a truststore must be of the same type as the keystore, for example
     * both "PKCS12".
     */
    private KeyStore load(String file, char[] password)
        throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
      KeyStore keyStore = KeyStore.getInstance(keystoreType);
      // Try-with-resources closes the file even when load throws, for example on a wrong password
      // or an unreadable format.
      try (InputStream inputStream = new FileInputStream(file)) {
        keyStore.load(inputStream, password);
      }
      return keyStore;
    }
  }
}
