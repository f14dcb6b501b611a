/*
 * Generates RSA keys through whichever registered JCA provider offers RSA first, and signs with
 * BouncyCastle's lightweight API instead of a JCA provider. It uses a JKS keystore and reports the
 * DEFAULT provider and NONE model. Signing through BcRSAContentSignerBuilder needs no registered
 * provider, and initialize and loadSecurityProvider do nothing here.
 */
package com.garletia.agent.security.strategies;

import com.garletia.agent.security.model.AgentSecurityModel;
import com.garletia.agent.security.model.AgentSecurityProvider;
import com.garletia.agent.security.model.KeystoreType;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;

public class DefaultCryptographyStrategy extends AgentCryptographyStrategy {

  private static final Logger LOGGER = LogManager.getLogger(DefaultCryptographyStrategy.class);

  public static DefaultCryptographyStrategy newInstance() {
    return new DefaultCryptographyStrategy();
  }

  @Override
  public KeystoreType getKeystoreType() {
    return KeystoreType.JKS;
  }

  @Override
  public KeyPair generateKeyPair() throws NoSuchAlgorithmException {
    LOGGER.debug("Renew certificate - Generating Key Pair with Default Strategy");
    // No provider is named, so the highest-priority provider that supports RSA supplies the
    // generator.
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance(getKeyGenerationAlgorithm().name());
    LOGGER.debug("Renew certificate - Generating Key Pair - Got instance");
    // Sets the modulus to 2048 bits with a fresh SecureRandom; without this call the provider's
    // own default size would apply.
    keyGen.initialize(getKeySize(), new SecureRandom());
    LOGGER.debug("Renew certificate - Generating Key Pair - KeyGen initialization");
    return keyGen.generateKeyPair();
  }

  @Override
  public ContentSigner buildContentSigner(PrivateKey privateKey)
      throws OperatorCreationException, IOException {
    // SHA256withRSA is resolved to its algorithm identifier, and the digest finder derives the
    // matching SHA-256 identifier from it; the signer needs both to hash and to label the
    // signature.
    AlgorithmIdentifier sigAlgId =
        new DefaultSignatureAlgorithmIdentifierFinder().find(getSignatureAlgorithm());
    AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);

    // The Bc builder accepts only lightweight key parameters, so the key is re-parsed from its
    // encoded form; PrivateKeyFactory throws IOException if that encoding cannot be parsed.
    AsymmetricKeyParameter asymmetricKey = PrivateKeyFactory.createKey(privateKey.getEncoded());

    return new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(asymmetricKey);
  }

  @Override
  public void initialize() {}

  @Override
  public void loadSecurityProvider() {}

  @Override
  public AgentSecurityProvider getProvider() {
    return AgentSecurityProvider.DEFAULT;
  }

  @Override
  public CertificateFactory getCertificateFactoryInstance() throws CertificateException {
    // Uses the X.509 type with no provider named, so the first provider that supports X.509 is
    // used.
    return CertificateFactory.getInstance(getPublicKeyFormat());
  }

  @Override
  public AgentSecurityModel getSecurityModel() {
    // Reports NONE whatever mule.security.model holds, unlike the FIPS strategy, which reads that
    // property.
    return AgentSecurityModel.NONE;
  }
}
