package com.garletia.agent.util.service;

import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.common.SecurityConfiguration;
import com.garletia.agent.domain.certificates.CertificateRenewalRequest;
import com.garletia.agent.security.AgentSecurityManager;
import com.garletia.agent.security.AgentSecurityManagerBuilder;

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

import javax.inject.Named;
import javax.inject.Singleton;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;

/**
 * Provides means to generate a JKS keystore file to be used in HTTPS communications.
 */
@Singleton
@Named("internal.certificate.manager.service")
public class AgentCertificateManagerService
{

    private static final String CONFIGURATION_FOLDER_PROPERTY = "mule.agent.configuration.folder";
    public static final String KEYSTORE_FILE = "mule-agent.jks";
    private static final String DESCRIPTOR_FILE = "mule-agent.yml";
    public static final String CERTIFICATE_ALIAS = "agent";
    public static final String DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";
    public static final String FILE_BACKUP_FORMAT = "%s.%s";


    @Configurable("{}")
    private SecurityConfiguration security;

    private AgentSecurityManager agentSecurityManager;

    /**
     * Creates an instance of the agent certificate manager service
     */
    public AgentCertificateManagerService()
    {
        // The cryptography strategy is fixed when the service is constructed. Keystore type, key
        // generation and CSR signing in every method come from that one strategy.
        this.agentSecurityManager = AgentSecurityManagerBuilder.create()
                .useFipsConfigurationProperty()
                .build();
    }

    /**
     * Builds a certificate renewal request from the current agent certificate and a new CSR
     * generated with the given key pair.
     *
     * @param keyPair {@link KeyPair} used to generate the CSR
     * @return a certificate request containing the agent certificate in PEM format, along with the agent certificate signing request in a String PEM format
     * @throws Exception if the keystore cannot be read or the CSR cannot be generated
     */
    public CertificateRenewalRequest getRenewAgentCertificateRequest (KeyPair keyPair) throws Exception
    {

        // The configuration folder property must be set. Otherwise the concatenation yields a path
        // starting with "null".
        String confFolder = System.getProperty(CONFIGURATION_FOLDER_PROPERTY);
        final String keystoreFilePath = confFolder + File.separator + KEYSTORE_FILE;

        // The keystore type must match the one generateJKS writes with getKeystoreInstance, or
        // load fails on the stored file.
        KeyStore jks = KeyStore.getInstance(agentSecurityManager.getCryptographyStrategy().getKeystoreType().name());
        try (FileInputStream keystoreInputStream = new FileInputStream(keystoreFilePath))
        {
            jks.load(keystoreInputStream, security.getKeyStorePassword().toCharArray());
        }

        // Reads the entry under the same alias generateJKS stores the key and certificate under.
        final Certificate certificate = jks.getCertificate(CERTIFICATE_ALIAS);
        String signRequest = generateCertificateSigningRequestAsString(keyPair);

        CertificateRenewalRequest certificateRenewalRequest = new CertificateRenewalRequest(toPem(certificate), signRequest);

        return certificateRenewalRequest;
    }

    /**
     * Generates a new key pair using the configured cryptography strategy.
     *
     * @return {@link KeyPair} containing a new Keypair
     */
    public KeyPair generateKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException
    {
        return agentSecurityManager.getCryptographyStrategy().generateKeyPair();
    }

    /**
     * Generates a CSR for the current agent as a PEM String
     *
     * @param keyPair {@link KeyPair} containing the Keypair we want to generate the CSR with
     *
     * @return a String containing a PEM formated CSR
     */
    public String generateCertificateSigningRequestAsString(KeyPair keyPair) throws Exception
    {
        final ContentSigner sigGen = agentSecurityManager.getCryptographyStrategy().buildContentSigner(keyPair.getPrivate());
        return agentSecurityManager.getCryptographyStrategy().buildAgentCertificateSigningRequestAsString(keyPair.getPublic(), sigGen);
    }

    /**
     * Generate .jks file for future SSL communications
     *
     * @param confFolder            {@link File} folder where the new keystore file is written
     * @param certificateInputStream {@link InputStream} with the signed CSR
     * @param keyPair               {@link KeyPair} whose private key is stored in the keystore
     * @throws CertificateException                         if failure during loading certificate file
     * @throws NoSuchAlgorithmException                     if certificate algorithm not found
     * @throws IOException                                  if the keystore file cannot be written
     * @throws KeyStoreException                            if failure while storing key in-memory
     * @throws NoSuchProviderException                      if the provider was not found
     */
    public void generateJKS(File confFolder, InputStream certificateInputStream, KeyPair keyPair) throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, NoSuchProviderException
    {

        final String keystorePassword = security.getKeyStorePassword();
        // The incoming stream is transformed first, and only the transformed stream is parsed as a
        // certificate.
        InputStream transformedCertificate = agentSecurityManager.transformCSRtoCertificate(certificateInputStream);
        Certificate certificate = agentSecurityManager.getCryptographyStrategy().getCertificateFactoryInstance().generateCertificate(transformedCertificate);
        KeyStore keyStore = agentSecurityManager.getCryptographyStrategy().getKeystoreInstance();
        // Loading from null initialises an empty keystore. setKeyEntry throws KeyStoreException on
        // a keystore that was never loaded.
        keyStore.load(null, keystorePassword.toCharArray());
        // The chain holds only the signed agent certificate, with no intermediates.
        final Certificate[] certChain = new Certificate[1];
        certChain[0] = certificate;
        // The key entry and the store share the configured keystore password, which
        // getRenewAgentCertificateRequest relies on when reloading.
        keyStore.setKeyEntry(CERTIFICATE_ALIAS, keyPair.getPrivate(), keystorePassword.toCharArray(), certChain);
        // Any existing keystore file is truncated and replaced. backupJKS keeps a copy only if it
        // runs before this.
        try (FileOutputStream keystoreFile = new FileOutputStream(new File(confFolder, KEYSTORE_FILE)))
        {
            keyStore.store(keystoreFile, keystorePassword.toCharArray());
        }
    }

    /**
     * Creates a backup of the JKS.
     *
     * @param confFolder folder containing the keystore file
     * @throws IOException if the keystore cannot be copied
     */
    public void backupJKS(File confFolder) throws IOException
    {
        // A new formatter on every call, since SimpleDateFormat instances are not thread-safe to
        // share.
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        Date date = new Date();
        String dateSuffix = dateFormat.format(date);

        Path keystorePath = Paths.get(confFolder.getPath() + File.separator + KEYSTORE_FILE);
        // The backup sits next to the keystore as "<confFolder>/mule-agent.jks.<formatted time>".
        Path keystoreBackup = Paths.get(String.format(FILE_BACKUP_FORMAT, (confFolder + File.separator + KEYSTORE_FILE), dateSuffix));

        // Two backups within the same second overwrite each other. If the keystore does not exist,
        // NoSuchFileException is thrown.
        Files.copy(keystorePath, keystoreBackup, StandardCopyOption.REPLACE_EXISTING);
    }

    private static String toPem(Object object) throws IOException
    {
        try (final StringWriter stringWriter = new StringWriter())
        {
            try (final JcaPEMWriter writer = new JcaPEMWriter(stringWriter))
            {
                writer.writeObject(object);
                // JcaPEMWriter buffers its output, so it must be flushed before reading the
                // StringWriter.
                writer.flush();
                return stringWriter.toString();
            }
        }
    }
}
