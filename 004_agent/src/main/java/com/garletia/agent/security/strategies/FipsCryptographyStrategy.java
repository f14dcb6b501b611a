/*
 * Supplies the agent's cryptography through the Bouncy Castle FIPS provider, registered under the
 * name BCFIPS, with a PKCS12 keystore type and the FIPS140_2 security model. Key pair generation,
 * content signing and certificate factory lookup all ask for that provider by name, so
 * loadSecurityProvider must register it before any of them runs, or they fail with
 * NoSuchProviderException. Key algorithm, key size, signature algorithm and public key format come
 * from the getters inherited from AgentCryptographyStrategy. initialize changes only JVM-wide
 * system properties, so its effect reaches every component in the process.
 */
package com.garletia.agent.security.strategies;

import com.garletia.agent.security.model.AgentSecurityModel;
import com.garletia.agent.security.model.AgentSecurityProvider;
import com.garletia.agent.security.model.KeystoreType;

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
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Implementation of {@link CryptographyStrategy} that can be used in a FIPS-140
 * mode.
 * 
 */
public class FipsCryptographyStrategy extends AgentCryptographyStrategy {

  /**
   * Name of the Bouncy Castle FIPS system property for approved-only mode; initialize writes to
   * it.
   */
  private static final String FIPS_APPROVE_ONLY_MODE = "org.bouncycastle.fips.approved_only";
  private static final Logger LOGGER = LogManager.getLogger(FipsCryptographyStrategy.class);

  /**
   * The class holds no state, so any two instances from newInstance behave the same.
   */
  private FipsCryptographyStrategy() {
  }

  /**
   * Returns an instance of the strategy.
   * 
   * @return returns an instance of the strategy.
   */
  public static FipsCryptographyStrategy newInstance() {
    return new FipsCryptographyStrategy();
  }

	// @formatter:off
	/**
	 * (non-Javadoc)
	 * @see com.garletia.agent.security.strategies.CryptographyStrategy#getProvider()
	 * @inheritDoc
	 */
	// @formatter:on
	@Override
	public AgentSecurityProvider getProvider() {
		return AgentSecurityProvider.BCFIPS;
	}

	// @formatter:off
	/**
	 * (non-Javadoc)
	 * @see com.garletia.agent.security.strategies.CryptographyStrategy#getKeystoreType()
	 * @inheritDoc
	 */
	// @formatter:on
	@Override
	public KeystoreType getKeystoreType() {
		return KeystoreType.PKCS12;
	}

	// @formatter:off
	/**
	 * (non-Javadoc)
	 * @see com.garletia.agent.security.strategies.CryptographyStrategy#generateKeyPair()
	 * @inheritDoc
	 */
	// @formatter:on
	@Override
	public KeyPair generateKeyPair()
			throws NoSuchAlgorithmException, NoSuchProviderException {
	  LOGGER.debug("Renew certificate - Generating Key Pair with FIPS Strategy");
		// Algorithm and provider are looked up by name in the JCA registry; this throws
		// NoSuchProviderException until loadSecurityProvider has added the BCFIPS provider.
		KeyPairGenerator keyPair = KeyPairGenerator
				.getInstance(getKeyGenerationAlgorithm().name(), getProvider().name());
		LOGGER.debug("Renew certificate - Generating Key Pair with FIPS - Got instance ");
		keyPair.initialize(getKeySize(), new SecureRandom());
		LOGGER.debug("Renew certificate - Generating Key Pair with FIPS - KeyGen initialization");
		return keyPair.generateKeyPair();
	}

	// @formatter:off
	/**
	 * (non-Javadoc)
	 * @see com.garletia.agent.security.strategies.CryptographyStrategy#buildContentSigner(java.security.PrivateKey)
	 * @inheritDoc
	 */
	// @formatter:on
	@Override
	public ContentSigner buildContentSigner(PrivateKey privateKey)
			throws OperatorCreationException {
		// The signer is bound to the same provider as key generation, and build throws
		// OperatorCreationException if the signature algorithm does not suit the given key.
		return new JcaContentSignerBuilder(getSignatureAlgorithm())
				.setProvider(getProvider().name()).build(privateKey);
	}

	/*
	 * (non-Javadoc)
	 * @see com.garletia.agent.security.strategies.CryptographyStrategy#initialize()
	 */
	@Override
	public void initialize() {
		// Publishes FIPS140_2's value under mule.security.model for the whole JVM.
		System.setProperty("mule.security.model", getSecurityModel().value());
		System.setProperty(FIPS_APPROVE_ONLY_MODE, "false");
	}

	// @formatter:off
	/**
	 * (non-Javadoc)
	 * @see com.garletia.agent.security.strategies.CryptographyStrategy#loadSecurityProvider()
	 * @inheritDoc
	 */
	// @formatter:on
	@SuppressWarnings("rawtypes")
	@Override
	public void loadSecurityProvider()
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// Sets the default randomness source for Bouncy Castle crypto services before the provider
		// instance is created.
		CryptoServicesRegistrar.setSecureRandom(new SecureRandom());

		// The class is loaded by name through this class's loader, so a missing FIPS jar fails
		// here with ClassNotFoundException. Security.addProvider appends at the lowest priority
		// and has no effect if a provider with the same name is already installed.
		Class fipsProvider = FipsCryptographyStrategy.class.getClassLoader()
				.loadClass("org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider");
		Security.addProvider((Provider) fipsProvider.newInstance());
	}

	// @formatter:off
	/**
	 * (non-Javadoc)
	 * @see com.garletia.agent.security.strategies.CryptographyStrategy#getCertificateFactoryInstance()
	 * @inheritDoc
	 */
	// @formatter:on
	@Override
	public CertificateFactory getCertificateFactoryInstance()
			throws CertificateException, NoSuchProviderException {
		// The certificate type is whatever getPublicKeyFormat returns, and it is resolved against
		// the BCFIPS provider rather than the JDK default.
		return CertificateFactory.getInstance(getPublicKeyFormat(),
				getProvider().name());
	}

	/**
	 * initialize writes this model's value into the mule.security.model system property.
	 */
	@Override
	public AgentSecurityModel getSecurityModel() {
		return AgentSecurityModel.FIPS140_2;
	}
}
