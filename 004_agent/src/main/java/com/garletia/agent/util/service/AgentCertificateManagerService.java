/*
 * Builds and installs the agent's certificate identity. Key pairs, signing requests, signers and
 * certificate factories come from the cryptography strategy of one security manager. For renewal,
 * the current keystore certificate is packaged in PEM form together with a new signing request. A
 * returned certificate and its private key are then written into a fresh keystore file. The
 * keystore password comes from the security configuration and is decrypted by the administration
 * service. The key pair given to generateJKS becomes the private key of the stored certificate, so
 * it has to be the pair whose public key went into the signing request; backupJKS keeps the old
 * keystore only if it runs before generateJKS overwrites the file.
 */
package com.garletia.agent.util.service;

import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.common.SecurityConfiguration;
import com.garletia.agent.domain.certificates.CertificateRenewalRequest;
import com.garletia.agent.exception.AgentEncryptionException;
import com.garletia.agent.security.AgentSecurityManager;
import com.garletia.agent.security.AgentSecurityManagerBuilder;
import com.garletia.agent.services.AdministrationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;

@Singleton
@Named("internal.certificate.manager.service")
public class AgentCertificateManagerService {

  private static final Logger LOGGER = LogManager.getLogger(AgentCertificateManagerService.class);
  private static final String CONFIGURATION_FOLDER_PROPERTY = "mule.agent.configuration.folder";
  public static final String KEYSTORE_FILE = "mule-agent.jks";
  private static final String DESCRIPTOR_FILE = "mule-agent.yml";
  public static final String CERTIFICATE_ALIAS = "agent";
  public static final String DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";
  public static final String FILE_BACKUP_FORMAT = "%s.%s";

  @Configurable("{}")
  private SecurityConfiguration security;

  /**
   * Built once per service instance; the keystore type, key generation, content signer,
   * signing-request encoding and certificate factory used below all come from its cryptography
   * strategy.
   */
  private AgentSecurityManager agentSecurityManager =
      AgentSecurityManagerBuilder.newInstance().useFipsConfigurationProperty().build();

  @Inject private AdministrationService administrationService;

  /**
   * Reads the certificate stored under the fixed alias from the keystore in the folder named by
   * the system property, and pairs it with a signing request built from the given key pair; the
   * keystore file is only read here, never rewritten.
   */
  public CertificateRenewalRequest getRenewAgentCertificateRequest(KeyPair keyPair)
      throws Exception {

    String confFolder = System.getProperty(CONFIGURATION_FOLDER_PROPERTY);
    String keystoreFilePath = confFolder + File.separator + KEYSTORE_FILE;

    LOGGER.debug("Renew Certificate - keystoreFilePath: {} ", keystoreFilePath);

    char[] keystorePassword = administrationService.decrypt(security.getKeyStorePassword());

    LOGGER.debug("Renew Certificate - getting keystore ");

    KeyStore jks =
        KeyStore.getInstance(
            agentSecurityManager.getCryptographyStrategy().getKeystoreType().name());

    LOGGER.debug("Renew Certificate - loading keystore ");
    // Try-with-resources closes the stream even when load throws, for example on a wrong password.
    try (FileInputStream keystoreInput = new FileInputStream(keystoreFilePath)) {
      jks.load(keystoreInput, keystorePassword);
    }

    LOGGER.debug("Renew Certificate - getting certificate {}", CERTIFICATE_ALIAS);

    // Only the stored certificate is sent; the keystore's own private key is not used, because the
    // request is signed with the new key pair instead.
    Certificate certificate = jks.getCertificate(CERTIFICATE_ALIAS);

    LOGGER.debug("Renew Certificate - generating signing request");

    String signRequest = generateCertificateSigningRequestAsString(keyPair);

    LOGGER.debug("Renew Certificate - creating certificate renewal request");

    return new CertificateRenewalRequest(toPem(certificate), signRequest);
  }

  public KeyPair generateKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException {
    return agentSecurityManager.getCryptographyStrategy().generateKeyPair();
  }

  /**
   * The private key signs the request to prove possession, while the public key is the one
   * embedded in it and later certified.
   */
  public String generateCertificateSigningRequestAsString(KeyPair keyPair) throws Exception {
    ContentSigner sigGen =
        agentSecurityManager.getCryptographyStrategy().buildContentSigner(keyPair.getPrivate());
    return agentSecurityManager
        .getCryptographyStrategy()
        .buildAgentCertificateSigningRequestAsString(keyPair.getPublic(), sigGen);
  }

  public void generateJKS(
      File confFolder, InputStream certificateInputStream, KeyPair keyPair)
      throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException,
          NoSuchProviderException, AgentEncryptionException {

    LOGGER.debug("Renew Certificate - decrypting");
    char[] keystorePassword = administrationService.decrypt(security.getKeyStorePassword());

    LOGGER.debug("Renew Certificate - transforming certificate");
    // The incoming stream is passed through the security manager first, and the certificate
    // factory parses what that returns, not the raw input.
    InputStream transformedCertificate =
        agentSecurityManager.transformCSRtoCertificate(certificateInputStream);

    LOGGER.debug("Renew Certificate - generating new certificate");

    Certificate certificate =
        agentSecurityManager
            .getCryptographyStrategy()
            .getCertificateFactoryInstance()
            .generateCertificate(transformedCertificate);

    LOGGER.debug("Renew Certificate - getting keystore");

    KeyStore keyStore = agentSecurityManager.getCryptographyStrategy().getKeystoreInstance();

    LOGGER.debug("Renew Certificate - loading keystore");

    // Loading from a null stream creates an empty keystore, so the file written below holds only
    // this one entry and none of the previous file's contents.
    keyStore.load(null, keystorePassword);

    LOGGER.debug("Renew Certificate - certificate  chain");

    // The chain holds only the issued certificate; no issuer certificates are stored with the key.
    Certificate[] certChain = new Certificate[1];

    certChain[0] = certificate;

    LOGGER.debug("Renew Certificate - setting entry");

    // The key entry is protected with the same password as the keystore itself, so one decrypted
    // password unlocks both.
    keyStore.setKeyEntry(
        CERTIFICATE_ALIAS, keyPair.getPrivate(), keystorePassword, certChain);

    LOGGER.debug("Renew Certificate - Creating new certificate file");

    // Opening the output stream truncates any existing keystore file at once; if storing then
    // fails, the old keystore is already gone unless backupJKS copied it first.
    try (FileOutputStream keystoreFile =
        new FileOutputStream(new File(confFolder, KEYSTORE_FILE))) {

      LOGGER.debug("Renew Certificate - storing new certificate");

      keyStore.store(keystoreFile, keystorePassword);

      LOGGER.debug("Renew Certificate - closing new keystore file");
    }
  }

  /**
   * Copies the keystore to a sibling named after it plus a dot and a timestamp to the second; a
   * second backup within the same second replaces the first because of REPLACE_EXISTING, and a
   * missing keystore makes Files.copy throw.
   */
  public void backupJKS(File confFolder) throws IOException {

    DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
    Date date = new Date();
    String dateSuffix = dateFormat.format(date);
    Path keystorePath = Paths.get(confFolder.getPath() + File.separator + KEYSTORE_FILE);
    Path keystoreBackup =
        Paths.get(
            String.format(FILE_BACKUP_FORMAT, confFolder + File.separator + KEYSTORE_FILE, dateSuffix));

    Files.copy(keystorePath, keystoreBackup, StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * The PEM writer buffers its output, so it is flushed before the StringWriter is read; returning
   * inside the try reads the text before either writer closes.
   */
  private static String toPem(Object object) throws IOException {
    try (StringWriter stringWriter = new StringWriter();
        JcaPEMWriter jcaPEMWriter = new JcaPEMWriter(stringWriter)) {
      jcaPEMWriter.writeObject(object);
      jcaPEMWriter.flush();
      return stringWriter.toString();
    }
  }
}
