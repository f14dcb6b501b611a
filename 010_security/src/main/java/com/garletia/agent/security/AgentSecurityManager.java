package com.garletia.agent.security;

import com.garletia.agent.security.model.CryptographyAlgorithm;
import com.garletia.agent.security.model.KeyPairWrapper;
import com.garletia.agent.security.strategies.CryptographyStrategy;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 *
 * This class manages the different Cryptography strategies to be used by the Agent.
 * It also holds indicators about FIPS usage
 *
 */
public interface AgentSecurityManager {

    /**
     * indicates if FIPS mode has been enabled
     * @return true if FIPS mode is enabled, false otherwise
     */
    boolean isFipsEnabled();

    /**
     * Initializes the Security Manager. It initializes the Cryptography Strategy and loads its security provider
     */
    void initialize() throws InstantiationException, IllegalAccessException, ClassNotFoundException, NoSuchAlgorithmException;
    /**
     * Obtains the {@link CryptographyAlgorithm} for the Agent
     * @return an instance of {@link CryptographyAlgorithm}
     */
    CryptographyAlgorithm getCryptographyAlgorithm();

    /**
     * Obtains the {@link CryptographyStrategy} for the Agent
     * @return an instance of {@link CryptographyStrategy}
     */
    CryptographyStrategy getCryptographyStrategy();


    /**
     * Create a new CSR (PKCS #10) based on the input keys.
     *
     * @param kp          Agent asymmetric keys pair.
     * @return An PKCS10CertificationRequest object containing the CSR.
     * @throws Exception If an error occurs while building CSR.
     */
    PKCS10CertificationRequest generateAgentCertificateSigningRequest(KeyPairWrapper kp) throws Exception;

    /**
     * Create new pass phrase to be used as keystore password
     * @return a keystore password
     */
    String generateKeystorePassword();

    /**
     * Generates an public/private key pair
     * @return the generated {@link KeyPairWrapper}
     * @throws NoSuchAlgorithmException If the {@link AgentSecurityManager#getCryptographyStrategy()} getKeyGenerationAlgorithm is
     * not valid
     * @throws NoSuchProviderException If the {@link AgentSecurityManager#getCryptographyStrategy()} getProvider is not valid
     * @throws InvalidAlgorithmParameterException If the {@link AgentSecurityManager#getCryptographyStrategy()} getKeySize is not valid
     */
    KeyPairWrapper generateKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException;


    /**
     * Transforms a certificate signing request to a Certificate
     * @param certificateSigningRequest The certificate signing request
     * @return The certificate
     * @throws IOException If an error occurs while transforming the CSR
     */
    InputStream transformCSRtoCertificate(InputStream certificateSigningRequest) throws IOException;

    /**
     * Transforms a certificate signing request to a Certificate
     * @param certificateSigningRequest The certificate signing request
     * @return The certificate
     */
    InputStream transformCSRtoCertificate(String certificateSigningRequest);
}
