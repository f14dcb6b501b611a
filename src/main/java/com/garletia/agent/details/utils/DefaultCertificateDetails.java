/*
 * Reads the agent's key material from disk on every call. Each public getter reloads the key
 * store, and each load reads and decrypts the store password from the descriptor again, so nothing
 * is cached and a replaced file is seen on the next call. A failure at any step is logged as a
 * warning and turned into null rather than thrown, so callers must check for null.
 */
package com.garletia.agent.details.utils;

import com.garletia.agent.configuration.descriptor.MuleAgentDescriptorWrapper;
import com.garletia.agent.configuration.descriptor.YamlBuilder;
import com.garletia.agent.configuration.encryption.EncryptionServiceBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * The agent's identity from its key store (mule-agent.jks, alias "agent", in the agent's
 * configuration folder; password from mule-agent.yml): the server id is the certificate's common
 * name, the context id its organisational unit. Each value is null while no key store can be read.
 */
public class DefaultCertificateDetails {

  private static final Logger LOGGER = LogManager.getLogger(DefaultCertificateDetails.class);
  private static final String CONFIGURATION_FOLDER_PROPERTY = "mule.agent.configuration.folder";
  private static final String KEYSTORE_FILE = "mule-agent.jks";
  private static final String DESCRIPTOR_FILE = "mule-agent.yml";
  private static final String KEYSTORE_ALIAS = "agent";

  /**
   * Name handed to KeyStore.getInstance; a type that no provider offers makes each load log a
   * warning and return null.
   */
  private final String keystoreType;

  public DefaultCertificateDetails(String keystoreType) {
    this.keystoreType = keystoreType;
  }

  public String getServerId() {
    return getSubjectValue(BCStyle.CN);
  }

  public String getContextId() {
    return getSubjectValue(BCStyle.OU);
  }

  public Certificate[] getCertChain() {
    KeyStore keyStore = loadKeyStore();
    try {
      // getCertificateChain itself returns null when the alias is absent or holds no chain, and
      // that null is passed on unchanged.
      return keyStore == null ? null : keyStore.getCertificateChain(KEYSTORE_ALIAS);
    } catch (Exception e) {
      LOGGER.warn("Unable to read the agent's certificate chain: {}", e.getMessage());
      return null;
    }
  }

  public Key getPrivateKey() {
    KeyStore keyStore = loadKeyStore();
    try {
      // The key is opened with the same password as the store, which password() reads from the
      // descriptor a second time.
      return keyStore == null ? null : keyStore.getKey(KEYSTORE_ALIAS, password());
    } catch (Exception e) {
      LOGGER.warn("Unable to read the agent's private key: {}", e.getMessage());
      return null;
    }
  }

  private String getSubjectValue(org.bouncycastle.asn1.ASN1ObjectIdentifier attribute) {
    KeyStore keyStore = loadKeyStore();
    try {
      // Checked first so that a store without the alias returns null quietly, not through the
      // logged failure path.
      if (keyStore == null || keyStore.getCertificate(KEYSTORE_ALIAS) == null) {
        return null;
      }
      // A certificate that is not X.509 fails the cast; the catch below turns that into null.
      X500Name subject = new JcaX509CertificateHolder((X509Certificate) keyStore.getCertificate(KEYSTORE_ALIAS)).getSubject();
      RDN[] rdns = subject.getRDNs(attribute);
      // Takes the first value of the attribute: for a subject CN=abc, OU=xyz, CN gives abc and OU
      // gives xyz, while an absent attribute gives null.
      return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    } catch (Exception e) {
      LOGGER.warn("Unable to read the agent's certificate: {}", e.getMessage());
      return null;
    }
  }

  private KeyStore loadKeyStore() {
    String folder = System.getProperty(CONFIGURATION_FOLDER_PROPERTY);
    // Without the system property, the file is looked for in the current working directory.
    File file = new File(folder == null ? "." : folder, KEYSTORE_FILE);
    // A missing file returns null with no warning, unlike a file that exists but fails to load.
    if (!file.isFile()) {
      return null;
    }
    try (InputStream in = new FileInputStream(file)) {
      KeyStore keyStore = KeyStore.getInstance(keystoreType);
      keyStore.load(in, password());
      return keyStore;
    } catch (Exception e) {
      LOGGER.warn("Unable to load the agent's key store {}: {}", file, e.getMessage());
      return null;
    }
  }

  /**
   * Any failure while reading the descriptor or decrypting is thrown to the caller, whose catch
   * turns it into null.
   */
  private char[] password() throws Exception {
    String folder = System.getProperty(CONFIGURATION_FOLDER_PROPERTY);
    MuleAgentDescriptorWrapper descriptor = MuleAgentDescriptorWrapper.newInstance(YamlBuilder.newInstance().buildYamlWrapper())
        .load(new File(folder == null ? "." : folder, DESCRIPTOR_FILE).getPath());
    return EncryptionServiceBuilder.newInstance().build().decrypt(descriptor.getKeystorePassword()).toCharArray();
  }
}
