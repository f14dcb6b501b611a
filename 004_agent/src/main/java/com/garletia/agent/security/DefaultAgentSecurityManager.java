/*
 * Builds key material and certificate-signing requests for the agent. The FIPS or non-FIPS
 * behaviour is chosen once by a CryptographyStrategyBuilder and held in the strategy. Instances
 * come from static factories, and the algorithm is always RSA. initialize readies the strategy and
 * then loads its security provider. Key pairs use RSA with the strategy's key size, and requests
 * are signed by a content signer the strategy builds from the private key.
 * transformCSRtoCertificate rewrites PEM text by stripping one marker word.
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
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class DefaultAgentSecurityManager implements AgentSecurityManager {


  /**
   * Removing " REQUEST" turns "-----BEGIN CERTIFICATE REQUEST-----" into "-----BEGIN
   * CERTIFICATE-----", and it changes the END marker the same way.
   */
  private static final String REMOVE_FROM_PEM = " REQUEST";
  private CryptographyAlgorithm cryptographyAlgorithm;
  private CryptographyStrategy cryptographyStrategy;

  private DefaultAgentSecurityManager(boolean isFipsEnabled) {
    this.cryptographyStrategy = CryptographyStrategyBuilder.newInstance(isFipsEnabled).build();
    this.cryptographyAlgorithm = CryptographyAlgorithm.RSA;
  }

  /**
   * Lets a caller supply its own strategy builder in place of the FIPS flag.
   */
  private DefaultAgentSecurityManager(CryptographyStrategyBuilder cryptographyStrategyBuilder) {
    this.cryptographyStrategy = cryptographyStrategyBuilder.build();
    this.cryptographyAlgorithm = CryptographyAlgorithm.RSA;
  }

  protected static DefaultAgentSecurityManager newInstance(CryptographyStrategyBuilder cryptographyStrategyBuilder) {
    return new DefaultAgentSecurityManager(cryptographyStrategyBuilder);
  }

  public static DefaultAgentSecurityManager newInstance(boolean isFipsEnabled) {
    return new DefaultAgentSecurityManager(isFipsEnabled);
  }

  public static DefaultAgentSecurityManager newInstance() {
    // Passes false as the FIPS flag.
    return newInstance(false);
  }

  @Override
  public boolean isFipsEnabled() {
    // FIPS mode is read from the strategy's class, so a custom builder counts as FIPS only when it
    // yields a FipsCryptographyStrategy.
    return this.cryptographyStrategy instanceof FipsCryptographyStrategy;
  }

  @Override
  public void initialize() throws InstantiationException, IllegalAccessException, ClassNotFoundException, NoSuchAlgorithmException {
    this.cryptographyStrategy.initialize();
    this.cryptographyStrategy.loadSecurityProvider();
  }

  @Override
  public CryptographyAlgorithm getCryptographyAlgorithm() {
    return this.cryptographyAlgorithm;
  }

  @Override
  public CryptographyStrategy getCryptographyStrategy() {
    return this.cryptographyStrategy;
  }

  @Override
  public PKCS10CertificationRequest generateAgentCertificateSigningRequest(KeyPairWrapper keyPairWrapper) throws OperatorCreationException, IOException {
    // The private key signs the request, and the public key is the key the request carries.
    ContentSigner contentSigner = this.cryptographyStrategy.buildContentSigner(keyPairWrapper.getPrivateKey());
    return this.cryptographyStrategy.buildAgentCertificateSigningRequest(keyPairWrapper.getPublicKey(), contentSigner);
  }

  @Override
  public String generateKeystorePassword() {
    // Returns a fresh random UUID string, 36 characters with hyphens, on each call.
    return UUID.randomUUID().toString();
  }

  @Override
  public KeyPairWrapper generateKeyPair() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // name() on the RSA constant gives "RSA", which is the standard JCA algorithm name.
    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(this.getCryptographyAlgorithm().name());
    // F4 is the public exponent 65537; the modulus size comes from the strategy.
    keyPairGenerator.initialize(new RSAKeyGenParameterSpec(this.cryptographyStrategy.getKeySize(), RSAKeyGenParameterSpec.F4));
    return KeyPairWrapper.newInstance(keyPairGenerator.generateKeyPair());
  }

  @Override
  public InputStream transformCSRtoCertificate(InputStream certificateSigningRequest) throws IOException {
    // A null stream gives null rather than an exception.
    if (certificateSigningRequest == null) {
      return null;
    }
    // IOUtils.toString without a charset decodes with the platform default, while the result is
    // re-encoded as UTF-8.
    String certificateAsString = IOUtils.toString(certificateSigningRequest);
    return this.transformCSRtoCertificate(certificateAsString);
  }

  @Override
  public InputStream transformCSRtoCertificate(String certificateSigningRequest) {
    if (certificateSigningRequest == null) {
      return null;
    }

    // Turns the "CERTIFICATE REQUEST" PEM markers into "CERTIFICATE" markers
    certificateSigningRequest = certificateSigningRequest.replaceAll(REMOVE_FROM_PEM, "");
    // replaceAll treats " REQUEST" as a regex, but the pattern has no special characters, so every
    // literal occurrence anywhere in the text is removed.
    return new ByteArrayInputStream(certificateSigningRequest.getBytes(StandardCharsets.UTF_8));
  }


}
