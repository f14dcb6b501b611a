/*
 * Defines one complete cryptographic setup for producing an agent key pair and certificate signing
 * request: keystore and certificate factory creation, key generation, signer construction, and
 * provider and property setup. CryptographyStrategyBuilder picks the implementation. In the FIPS
 * implementation, key generation, signing and certificate parsing name the BCFIPS provider and
 * fail until loadSecurityProvider has registered it.
 */
package com.garletia.agent.security.strategies;

import com.garletia.agent.security.model.AgentSecurityModel;
import com.garletia.agent.security.model.AgentSecurityProvider;
import com.garletia.agent.security.model.CertificateType;
import com.garletia.agent.security.model.KeystoreType;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public interface CryptographyStrategy {

  KeystoreType getKeystoreType();

  CertificateType getCertificateType();

  String getPublicKeyFormat();

  KeyStore getKeystoreInstance() throws KeyStoreException;

  CertificateFactory getCertificateFactoryInstance()
      throws CertificateException, NoSuchProviderException;

  /**
   * Produces a key pair of getKeySize bits; the private key goes to buildContentSigner and the
   * public key to the request builders.
   */
  KeyPair generateKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException;

  /**
   * The returned signer produces the signature of the signing request.
   */
  ContentSigner buildContentSigner(PrivateKey privateKey)
      throws OperatorCreationException, IOException;

  PKCS10CertificationRequest buildAgentCertificateSigningRequest(PublicKey publicKey,
      ContentSigner contentSigner);

  /**
   * Builds the same request as buildAgentCertificateSigningRequest, encoded as PEM text.
   */
  String buildAgentCertificateSigningRequestAsString(PublicKey publicKey, ContentSigner contentSigner)
      throws IOException;

  /**
   * Sets system properties the strategy relies on; the default strategy's version does nothing.
   */
  void initialize();

  /**
   * Registers any JCA provider the strategy's provider-bound calls need.
   */
  void loadSecurityProvider() throws InstantiationException, IllegalAccessException,
      ClassNotFoundException, NoSuchAlgorithmException;

  AgentSecurityProvider getProvider();

  /**
   * The FIPS implementation also writes this model back into mule.security.model during
   * initialize.
   */
  AgentSecurityModel getSecurityModel();

  int getKeySize();
}
