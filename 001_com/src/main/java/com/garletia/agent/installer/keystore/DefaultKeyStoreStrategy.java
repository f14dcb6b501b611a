package com.garletia.agent.installer.keystore;

import java.io.File;
import java.security.cert.Certificate;

/**
 * Built when no CA certificate is given. The truststore is loaded from the built-in resource named
 * by builtInTruststoreFilename, and the CA certificate stays null.
 */
public class DefaultKeyStoreStrategy extends KeyStoreStrategy {

    /**
     * Creates an instance of this class
     * @param keystoreFile the source mule-agent.jks file
     * @param agentCertificate the agent certificate
     * @param defaultTrustStoreFile the truststore file (anypoint-truststore.jks)
     * @param builtInTruststoreFilename the resource name of the truststore to copy
     * @param onPrem flag indicating if we are in an onprem ( PCE ) environment
     * @param keystoreType the keystore type name
     */
    protected DefaultKeyStoreStrategy(File keystoreFile,
                                      Certificate agentCertificate,
                                      File defaultTrustStoreFile,
                                      String builtInTruststoreFilename,
                                      boolean onPrem,
                                      String keystoreType) {
        super(keystoreFile, agentCertificate, defaultTrustStoreFile, builtInTruststoreFilename, onPrem, keystoreType);
    }

}
