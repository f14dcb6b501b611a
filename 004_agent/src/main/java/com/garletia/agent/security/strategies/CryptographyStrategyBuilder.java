package com.garletia.agent.security.strategies;

import com.garletia.agent.security.model.AgentSecurityProvider;

/**
 * Builds the appropriate strategy based on global settings and visibility.
 * 
 */
public class CryptographyStrategyBuilder {

	/**
	 * Read on every build() call; the value must equal the enum name "BC" exactly, case included,
	 * to choose Bouncy Castle.
	 */
	private static final String MULE_SECURITY_PROVIDER_PROPERTY = "mule.security.provider";
	private boolean fipsEnabled;

	private CryptographyStrategyBuilder(boolean enableFips) {
		fipsEnabled = enableFips;
	}

	/**
	 * Generates a new instance of a strategy builder.
	 * 
	 * @param enableFips whether the FIPS strategy should be built.
	 * @return A new instance of the builder.
	 */
	public static CryptographyStrategyBuilder newInstance(boolean enableFips) {
		return new CryptographyStrategyBuilder(enableFips);
	}

	/**
	 * Builds the appropriate {@link CryptographyStrategy} instance base on agent
	 * configuration.
	 * 
	 * @return A {@link CryptographyStrategy} instance.
	 */
	public CryptographyStrategy build() {
		// FIPS wins over the system property. An unset or unmatched property falls through to the
		// default strategy.
		if (fipsEnabled) {
			return FipsCryptographyStrategy.newInstance();
		} else if (AgentSecurityProvider.BC.name()
				.equals(System.getProperty(MULE_SECURITY_PROVIDER_PROPERTY))) {
			return BouncyCastleCryptographyStrategy.newInstance();
		} else {
			return DefaultCryptographyStrategy.newInstance();
		}
	}

	/**
	 * @return the fipsEnabled
	 */
	public boolean isFipsEnabled() {
		return fipsEnabled;
	}
}
