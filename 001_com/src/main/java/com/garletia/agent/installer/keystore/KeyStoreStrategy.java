package com.garletia.agent.installer.keystore;

import com.garletia.agent.installer.HybridInstaller;
import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.InstallerUtils;
import com.garletia.agent.security.FipsUtils;
import com.garletia.agent.security.model.AgentSecurityProvider;
import com.garletia.agent.security.model.KeyPairWrapper;
import com.garletia.agent.security.strategies.CryptographyStrategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.apache.commons.io.IOUtils;

/**
 * Writes the agent keystore (mule-agent.jks) and the truststore (anypoint-truststore.jks).
 * Subclasses decide where the truststore contents come from.
 */
public abstract class KeyStoreStrategy {
  protected static final String CLOUD_CERTIFICATE_ALIAS = "hybrid";
  /**
   * Older console alias, still accepted when looking up the console certificate.
   */
  protected static final String CLOUD_CERTIFICATE_ALIAS_LEGACY = "tomcat";
  protected static final String PCE_CERTIFICATE_ALIAS = "onprem";
  protected static final String AGENT_CERTIFICATE_ALIAS = "agent";
  protected static final String KEYSTORE_TYPE = "JKS";

  private File keystoreFile;
  private Certificate agentCertificate;
  private Certificate caCertificate;
  private File defaultTrustStoreFile;
  private String builtInTruststoreFilename;
  private KeyStore keyStore;
  private boolean onPrem;
  private String keystoreType;

  /**
   * Creates an instance of this class
   * @param keystoreFile the source mule-agent.jks file
   * @param agentCertificate the agent certificate
   * @param defaultTrustStoreFile the truststore file (anypoint-truststore.jks)
   * @param builtInTruststoreFilename the resource name of the truststore to copy
   * @param onPrem flag indicating if we are in an onprem ( PCE ) environment
   * @param keystoreType the keystore type name
   */
  protected KeyStoreStrategy(File keystoreFile,
                             Certificate agentCertificate,
                             File defaultTrustStoreFile,
                             String builtInTruststoreFilename,
                             boolean onPrem,
                             String keystoreType) {
    // Passes a null CA certificate; only HybridKeyStoreStrategy reads it.
    this(keystoreFile,
        agentCertificate,
        defaultTrustStoreFile,
        builtInTruststoreFilename,
        (Certificate) null,
        onPrem,
        keystoreType);
  }

  /**
   * Creates an instance of this class
   * @param keystoreFile the source mule-agent.jks file
   * @param agentCertificate the agent certificate
   * @param defaultTrustStoreFile the truststore file (anypoint-truststore.jks)
   * @param builtInTruststoreFilename the resource name of the truststore to copy
   * @param caCertificate the CA certificate
   * @param onPrem flag indicating if we are in an onprem ( PCE ) environment
   * @param keystoreType the keystore type name
   */
  protected KeyStoreStrategy(File keystoreFile,
                             Certificate agentCertificate,
                             File defaultTrustStoreFile,
                             String builtInTruststoreFilename,
                             Certificate caCertificate,
                             boolean onPrem,
                             String keystoreType) {
    this.keystoreFile = keystoreFile;
    this.agentCertificate  = agentCertificate;
    this.defaultTrustStoreFile = defaultTrustStoreFile;
    this.builtInTruststoreFilename = builtInTruststoreFilename;
    this.caCertificate = caCertificate;
    this.onPrem = onPrem;
    this.keystoreType = keystoreType;
  }

  /**
   * Reads the built-in truststore resource into a byte stream
   */
  protected ByteArrayOutputStream copyTrustStoreFileAndGet() throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Needs a resource name. The Builder sets it only through addCACertificate(InputStream,
    // String). getResourceAsStream returns null for a missing resource, and the copy then fails.
    InputStream resourceStream = HybridInstaller.class.getClassLoader().getResourceAsStream(builtInTruststoreFilename);
    IOUtils.copy(resourceStream, baos);
    resourceStream.close();

    return baos;
  }

  protected File getDefaultTrustStoreFile() {
    return defaultTrustStoreFile;
  }

  protected Certificate getCaCertificate() {
    return caCertificate;
  }

  protected boolean isOnPrem() {
    return onPrem;
  }

  /**
   * Builds the agent KeyStore and writes it to the keystore file; does nothing without an agent certificate
   * @param keyPairWrapper
   * @param password
   * @throws KeyStoreException
   * @throws IOException
   * @throws NoSuchAlgorithmException
   * @throws CertificateException
   */
  protected void buildKeyStore(KeyPairWrapper keyPairWrapper, char[] password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
    // Without an agent certificate there is no keystore file either: the Builder leaves it null.
    // keyStore stays unset.
    if (this.agentCertificate == null) {
      return;
    }
    keyStore = KeyStore.getInstance(this.keystoreType);
    // A null stream gives an empty keystore, and the password is ignored for it.
    keyStore.load(null, password);
    // The chain holds only the agent certificate, with no CA above it.
    Certificate[] certChain = new Certificate[1];
    certChain[0] = agentCertificate;
    // The same password protects both the private key entry and the stored file.
    keyStore.setKeyEntry(AGENT_CERTIFICATE_ALIAS, keyPairWrapper.getPrivateKey(), password, certChain);

    FileOutputStream keystoreFOS = new FileOutputStream(keystoreFile);
    keyStore.store(keystoreFOS, password);
    keystoreFOS.close();
  }

  /**
   * Loads the truststore from the copied truststore contents
   * @param password the password used to open the trust store
   * @return a KeyStore object
   * @throws Exception
   */
  protected KeyStore buildTrustStore(char[] password) throws Exception {
    KeyStore truststore = KeyStore.getInstance(this.keystoreType);
    ByteArrayInputStream trustStoreInputStream = new ByteArrayInputStream(copyTrustStoreFileAndGet().toByteArray());
    // FipsUtils picks the password used to open the copied store from the keystore type and the
    // given password. save() writes it back with the given password.
    truststore.load(trustStoreInputStream, FipsUtils.getTrustStorePassword(keystoreType, password));
    trustStoreInputStream.close();
    return truststore;
  }

  /**
   * Takes a truststore object, the destination file location and the password and writes the file to disk
   * @param keyStore
   * @param file
   * @param password
   * @throws Exception
   */
  private void save(KeyStore keyStore, File file, char[] password) throws Exception {
    // Overwrites any existing file. try-with-resources closes it even when store fails.
    try (FileOutputStream truststoreFOS = new FileOutputStream(file)) {
      keyStore.store(truststoreFOS, password);
    }
  }

  /**
   * Generates the agent keystore and the truststore files
   * @throws Exception
   */
  public void generateJKS(KeyPairWrapper keyPairWrapper, char[] password) throws Exception {
    buildKeyStore(keyPairWrapper, password);
    generateTrustStoreJKS(password);
  }

  /**
   * Validation runs before save. A bad agent certificate exits before the existing truststore file
   * is overwritten.
   */
  public void generateTrustStoreJKS(char[] password) throws Exception {
    KeyStore trustStore = buildTrustStore(password);
    validateTrustStoreIfAgentCertificateExists(trustStore);
    save(trustStore, getDefaultTrustStoreFile(), password);
  }

  /**
   * Checks that the agent certificate is signed by the console certificate's key. Any failure,
   * including a missing console alias, prints the trace and exits the JVM with status 1.
   */
  protected void validateTrustStoreIfAgentCertificateExists(KeyStore trustStore) {
    if (agentCertificate == null) {
      return;
    }
    try {
      agentCertificate.verify(getConsoleCertificate(trustStore).getPublicKey());
    }
    catch (Throwable t) {
      t.printStackTrace();
      InstallerUtils.error(InstallerMessages.invalidCertificate());
      System.exit(1);
    }
  }

  /**
   * The agent certificate is optional. Supplying a CA certificate selects HybridKeyStoreStrategy,
   * otherwise DefaultKeyStoreStrategy is used. PCEKeyStoreStrategy is never built here.
   */
  public static class Builder {
    private File confFolder;
    private InputStream agentCertificateIS;
    private InputStream caCertificateIS;
    private boolean onPrem;
    private String builtInTruststoreFilename;
    private CryptographyStrategy cryptographyStrategy;

    public Builder(CryptographyStrategy cryptographyStrategy, File confFolder, boolean onPrem) {
      this.cryptographyStrategy = cryptographyStrategy;
      this.confFolder = confFolder;
      this.onPrem = onPrem;
    }

    public Builder addAgentCertificate(InputStream certificate) {
      this.agentCertificateIS = certificate;
      return this;
    }

    /**
     * Resets any previously set truststore resource name to null. Hybrid never reads that name.
     */
    public Builder addCACertificate(InputStream certificate) {
      addCACertificate(certificate, null);
      return this;
    }

    public Builder addCACertificate(InputStream certificate, String builtInTruststoreFilename) {
      this.caCertificateIS = certificate;
      this.builtInTruststoreFilename = builtInTruststoreFilename;
      return this;
    }

    /**
     * Certificate streams are read while parsing, so each stream yields a certificate only once.
     */
    public KeyStoreStrategy build() throws Exception {
      File keystoreFile = null;
      Certificate agentCertificate = null;

      if (agentCertificateIS != null) {
        // The keystore file is set only together with the agent certificate, which buildKeyStore
        // relies on.
        keystoreFile = new File(confFolder, "mule-agent.jks");
        agentCertificate = buildCertificateFromInputStream(agentCertificateIS);
      }

      // The truststore path is always set, since generateTrustStoreJKS always writes it.
      File defaultTrustStoreFile = new File(confFolder, "anypoint-truststore.jks");

      if (caCertificateIS == null) {
        return new DefaultKeyStoreStrategy(keystoreFile,
            agentCertificate,
            defaultTrustStoreFile,
            builtInTruststoreFilename,
            onPrem,
            cryptographyStrategy.getKeystoreType().name());
      } else {
        Certificate caCertificate = buildCertificateFromInputStream(caCertificateIS);
        return new HybridKeyStoreStrategy(keystoreFile,
            agentCertificate,
            defaultTrustStoreFile,
            builtInTruststoreFilename,
            caCertificate,
            onPrem,
            cryptographyStrategy.getKeystoreType().name());
      }
    }

    private Certificate buildCertificateFromInputStream(InputStream certificate) throws CertificateException, NoSuchProviderException {
      // With the DEFAULT provider the JCA chooses the provider. Otherwise the enum name is looked
      // up as a registered provider, and NoSuchProviderException is thrown if it is absent.
      if (AgentSecurityProvider.DEFAULT == cryptographyStrategy.getProvider()) {
        return CertificateFactory.getInstance(cryptographyStrategy.getCertificateType().value())
            .generateCertificate(certificate);
      }
      return CertificateFactory.getInstance(cryptographyStrategy.getCertificateType().value(),
          cryptographyStrategy.getProvider().name())
          .generateCertificate(certificate);
    }
  }

  /**
   * The first alias present wins, in this order: "hybrid", "tomcat", "onprem". If none is present,
   * a KeyStoreException is thrown.
   */
  protected Certificate getConsoleCertificate(KeyStore truststore) throws KeyStoreException {
    if (truststore.getCertificate(CLOUD_CERTIFICATE_ALIAS) != null) {
      return truststore.getCertificate(CLOUD_CERTIFICATE_ALIAS);
    } else if (truststore.getCertificate(CLOUD_CERTIFICATE_ALIAS_LEGACY) != null) {
      return truststore.getCertificate(CLOUD_CERTIFICATE_ALIAS_LEGACY);
    } else if (truststore.getCertificate(PCE_CERTIFICATE_ALIAS) != null) {
      return truststore.getCertificate(PCE_CERTIFICATE_ALIAS);
    } else {
      throw new KeyStoreException("Could not retrieve console certificate.");
    }
  }

  protected String getKeystoreType() {
    return this.keystoreType;
  }
}
