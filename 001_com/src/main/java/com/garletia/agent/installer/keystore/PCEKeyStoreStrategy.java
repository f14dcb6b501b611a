package com.garletia.agent.installer.keystore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.cert.Certificate;

import org.apache.commons.io.IOUtils;

/**
 * Reuses an existing anypoint-truststore.jks in the conf folder, and falls back to the built-in
 * resource if it is absent. The Builder does not create this strategy.
 */
public class PCEKeyStoreStrategy extends KeyStoreStrategy {

    /**
     * Creates an instance of this class
     * @param keystoreFile the source mule-agent.jks file
     * @param agentCertificate the agent certificate
     * @param defaultTrustStoreFile the truststore file (anypoint-truststore.jks)
     * @param builtInTruststoreFilename the resource name of the truststore to copy
     * @param onPrem flag indicating if we are in an onprem ( PCE ) environment
     * @param keystoreType the keystore type name
     */
    protected PCEKeyStoreStrategy(File keystoreFile,
                                  Certificate agentCertificate,
                                  File defaultTrustStoreFile,
                                  String builtInTruststoreFilename,
                                  boolean onPrem,
                                  String keystoreType) {
        super(keystoreFile, agentCertificate, defaultTrustStoreFile, builtInTruststoreFilename, onPrem, keystoreType);
    }

    /**
     * Uses the existing truststore file if present, otherwise the built-in one
     * @return stream based on confDir/anypoint-truststore.jks if it is found
     * else the built-in truststore resource
     * @throws Exception
     */

    @Override
    public ByteArrayOutputStream copyTrustStoreFileAndGet() throws Exception {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The existing file is read fully into memory first. generateTrustStoreJKS later saves to
        // this same path, so reading and rewriting it do not overlap.
        if (getDefaultTrustStoreFile().exists()) {
            FileInputStream fileInputStream = new FileInputStream(getDefaultTrustStoreFile());
            IOUtils.copy(fileInputStream, baos);
            fileInputStream.close();
            return baos;
        } else {
            return super.copyTrustStoreFileAndGet();
        }
    }

}
