/*
 * Sends key generation, signing and certificate parsing through the provider registered under the
 * name BCFIPS, and picks a FIPS or PKCS12 keystore from the java.security configuration.
 * loadSecurityProvider has to run before those provider-bound methods, because they throw
 * NoSuchProviderException, or OperatorCreationException for the signer, while BCFIPS is absent.
 * initialize writes back the model it reads: mule.security.model stays fips140-3 if it already
 * was, and becomes fips140-2 in every other case.
 */
package com.garletia.agent.security.strategies;

import com.garletia.agent.security.model.AgentSecurityModel;
import com.garletia.agent.security.model.AgentSecurityProvider;
import com.garletia.agent.security.model.KeystoreType;
import com.garletia.agent.security.providers.PropertyFipsConfigurationProvider;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class FipsCryptographyStrategy extends AgentCryptographyStrategy {

  private static final String FIPS_APPROVE_ONLY_MODE = "org.bouncycastle.fips.approved_only";
  private static final Logger LOGGER = LogManager.getLogger(FipsCryptographyStrategy.class);

  private FipsCryptographyStrategy() {}

  public static FipsCryptographyStrategy newInstance() {
    return new FipsCryptographyStrategy();
  }

  @Override
  public AgentSecurityProvider getProvider() {
    return AgentSecurityProvider.BCFIPS;
  }

  @Override
  public KeystoreType getKeystoreType() {
    // This reads the java.security configuration, not a system property; only the exact value FIPS
    // selects the FIPS type, and any other value, or null, gives PKCS12.
    String securityConfigKeystoreType = Security.getProperty("keystore.type");
    if (KeystoreType.FIPS.toString().equals(securityConfigKeystoreType)) {
      LOGGER.info("FipsCryptographyStrategy uses keystore.type=FIPS");
      return KeystoreType.FIPS;
    } else {
      LOGGER
          .info(
              "FipsCryptographyStrategy uses keystore.type=PKCS12 because the agent is in FIPS mode, but java.security keystore.type is not set to FIPS, so it defaults to PKCS12.");
      return KeystoreType.PKCS12;
    }
  }

  @Override
  public KeyPair generateKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException {
    LOGGER.debug("Renew certificate - Generating Key Pair with FIPS Strategy");

    // Naming BCFIPS forces its implementation: NoSuchProviderException if it is not registered,
    // NoSuchAlgorithmException if it offers no RSA generator.
    KeyPairGenerator keyPairGenerator =
        KeyPairGenerator.getInstance(getKeyGenerationAlgorithm().name(), getProvider().name());
    LOGGER.debug("Renew certificate - Generating Key Pair with FIPS - Got instance ");
    keyPairGenerator.initialize(getKeySize(), new SecureRandom());
    LOGGER.debug("Renew certificate - Generating Key Pair with FIPS - KeyGen initialization");
    return keyPairGenerator.generateKeyPair();
  }

  @Override
  public ContentSigner buildContentSigner(PrivateKey privateKey) throws OperatorCreationException {
    // The signer resolves SHA256withRSA through BCFIPS only; build throws
    // OperatorCreationException if the provider, the algorithm or the key is unusable.
    return new JcaContentSignerBuilder(getSignatureAlgorithm()).setProvider(getProvider().name())
        .build(privateKey);
  }

  @Override
  public void initialize() {
    // Normalizes the property: anything other than fips140-3, even unset, is stored as fips140-2,
    // so later PropertyFipsConfigurationProvider checks report FIPS enabled.
    System.setProperty(PropertyFipsConfigurationProvider.MULE_SECURITY_MODEL_PROPERTY, getSecurityModel().value());
    // Stores the literal false under the approved-only property name, so this code never asks for
    // approved-only mode.
    System.setProperty(FIPS_APPROVE_ONLY_MODE, "false");
  }

  @Override
  public void loadSecurityProvider()
      throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    addFipsProvider();
  }

  @Override
  public CertificateFactory getCertificateFactoryInstance()
      throws CertificateException, NoSuchProviderException {
    // Certificates are parsed by BCFIPS; NoSuchProviderException if it is not registered.
    return CertificateFactory.getInstance(getPublicKeyFormat(), getProvider().name());
  }

  @Override
  public AgentSecurityModel getSecurityModel() {
    // Unlike PropertyFipsConfigurationProvider, every value except fips140-3, including null or an
    // unrelated string, counts as FIPS 140-2 here.
    String securityModel = System.getProperty(PropertyFipsConfigurationProvider.MULE_SECURITY_MODEL_PROPERTY);
    if (PropertyFipsConfigurationProvider.FIPS_140_3_SECURITY_MODEL.equals(securityModel)) {
      return AgentSecurityModel.FIPS140_3;
    }
    return AgentSecurityModel.FIPS140_2;
  }

  // Registers the BCFIPS provider by class name, only if it is not installed yet.
  private void addFipsProvider()
      throws ClassNotFoundException, IllegalAccessException, InstantiationException {
    // The null check means a second call adds no further provider instance.
    Provider fipsProvider = Security.getProvider(AgentSecurityProvider.BCFIPS.name());
    if (fipsProvider == null) {
      // The class is loaded by name through this class's class loader; ClassNotFoundException
      // propagates when that loader cannot find it.
      Class<?> fipsProviderClass = FipsCryptographyStrategy.class.getClassLoader()
          .loadClass("org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider");
      // Class.newInstance runs the no-argument constructor; addProvider then places the provider
      // last in priority order, so lookups that name no provider prefer providers already
      // installed.
      Security.addProvider((Provider) fipsProviderClass.newInstance());
    }
  }
}
