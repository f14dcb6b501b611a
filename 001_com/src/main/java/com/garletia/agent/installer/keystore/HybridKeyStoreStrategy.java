package com.garletia.agent.installer.keystore;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.Certificate;

/**
 * Built when a CA certificate is given. The truststore then holds only that certificate, and no
 * truststore resource is read.
 */
public class HybridKeyStoreStrategy extends KeyStoreStrategy {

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
    protected HybridKeyStoreStrategy(File keystoreFile,
                                     Certificate agentCertificate,
                                     File defaultTrustStoreFile,
                                     String builtInTruststoreFilename,
                                     Certificate caCertificate,
                                     boolean onPrem,
                                     String keystoreType) {
        super(keystoreFile,
                agentCertificate,
                defaultTrustStoreFile,
                builtInTruststoreFilename,
                caCertificate,
                onPrem,
                keystoreType);
    }

    /**
     * Builds an empty truststore holding only the CA certificate instead of copying a pre-generated truststore file
     * @param password the password used to open the trust store
     * @return a KeyStore object
     * @throws Exception
     */
    @Override
    protected KeyStore buildTrustStore(char[] password) throws Exception {
        // The alias must be one that getConsoleCertificate looks up, or validating the agent
        // certificate fails. It is "onprem" for PCE, otherwise "hybrid".
        String alias = isOnPrem() ? PCE_CERTIFICATE_ALIAS : CLOUD_CERTIFICATE_ALIAS;

        KeyStore truststore = KeyStore.getInstance(getKeystoreType());
        // Loading with a null stream creates an empty store, which must happen before entries are
        // added. The password is not used here, but save() stores with it.
        truststore.load(null, null);
        truststore.setCertificateEntry(alias, getCaCertificate());
        return truststore;
    }

}
