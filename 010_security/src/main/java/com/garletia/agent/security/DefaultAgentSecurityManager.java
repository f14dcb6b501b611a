/*
 * Builds one cryptography strategy from the FIPS flag at construction and fixes the algorithm to
 * RSA. Key generation, CSR signing and provider lookup all go through that strategy. Call
 * initialize first: generateKeyPair looks up the strategy's provider by name, and the JDK throws
 * NoSuchProviderException if no provider of that name is registered.
 */
package com.garletia.agent.security;

import com.garletia.agent.security.model.CryptographyAlgorithm;
import com.garletia.agent.security.model.KeyPairWrapper;
import com.garletia.agent.security.strategies.CryptographyStrategy;
import com.garletia.agent.security.strategies.CryptographyStrategyBuilder;
import com.garletia.agent.security.strategies.FipsCryptographyStrategy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * The default implementation of {@link AgentSecurityManager}
 *
 */
public class DefaultAgentSecurityManager implements AgentSecurityManager {

    /**
     * Removed wherever it occurs, so "-----BEGIN CERTIFICATE REQUEST-----" becomes "-----BEGIN
     * CERTIFICATE-----". It is used as a regex but has no metacharacters.
     */
    private static final String REMOVE_FROM_PEM = " REQUEST";
    private CryptographyAlgorithm cryptographyAlgorithm;
    private CryptographyStrategy cryptographyStrategy;

    protected DefaultAgentSecurityManager(boolean isFipsEnabled) {
        this.cryptographyStrategy = CryptographyStrategyBuilder.newInstance(isFipsEnabled).build();
        this.cryptographyAlgorithm = CryptographyAlgorithm.RSA;
    }

    @Override
    public boolean isFipsEnabled() {
        // FIPS state is taken from the strategy's type rather than a stored flag, so any
        // FipsCryptographyStrategy subclass also counts.
        return cryptographyStrategy instanceof FipsCryptographyStrategy;
    }

    @Override
    public void initialize() throws InstantiationException, IllegalAccessException, ClassNotFoundException, NoSuchAlgorithmException {
        // The strategy is initialized before its security provider is loaded.
        cryptographyStrategy.initialize();
        cryptographyStrategy.loadSecurityProvider();
    }

    @Override
    public CryptographyAlgorithm getCryptographyAlgorithm() {
        return cryptographyAlgorithm;
    }

    @Override
    public CryptographyStrategy getCryptographyStrategy() {
        return cryptographyStrategy;
    }


    @Override
    public PKCS10CertificationRequest generateAgentCertificateSigningRequest(KeyPairWrapper kp) throws Exception {
        final ContentSigner signGen = cryptographyStrategy.buildContentSigner(kp.getPrivateKey());
        return cryptographyStrategy.buildAgentCertificateSigningRequest(kp.getPublicKey(), signGen);
    }

    @Override
    public String generateKeystorePassword() {
        // A new random UUID is made on each call, giving a 36-character string.
        return UUID.randomUUID().toString();
    }

    @Override
    public KeyPairWrapper generateKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        final KeyPairGenerator keyPairGenerator;
        keyPairGenerator = KeyPairGenerator.getInstance(getCryptographyAlgorithm().name(), cryptographyStrategy.getProvider().name());
        // F4 is the public exponent 65537; only the key size comes from the strategy.
        keyPairGenerator.initialize(new RSAKeyGenParameterSpec(cryptographyStrategy.getKeySize(), RSAKeyGenParameterSpec.F4));
        return KeyPairWrapper.newInstance(keyPairGenerator.generateKeyPair());
    }

    @Override
    public InputStream transformCSRtoCertificate(InputStream certificateSigningRequest) throws IOException {
        // A null stream gives null, not an exception.
        if (certificateSigningRequest == null ) {
            return null;
        }
        // Reads the stream to its end with the platform default charset; the caller still owns and
        // closes the stream.
        String certificateAsString = IOUtils.toString(certificateSigningRequest);
        return transformCSRtoCertificate(certificateAsString);
    }

    @Override
    public InputStream transformCSRtoCertificate(String certificateSigningRequest) {
        if (certificateSigningRequest == null ) {
            return null;
        }
        // The PEM body is left untouched; only the header and footer labels change before the text
        // is re-encoded as UTF-8.
        certificateSigningRequest = certificateSigningRequest.replaceAll(REMOVE_FROM_PEM, "");
        return new ByteArrayInputStream(certificateSigningRequest.getBytes(StandardCharsets.UTF_8));

    }

}
