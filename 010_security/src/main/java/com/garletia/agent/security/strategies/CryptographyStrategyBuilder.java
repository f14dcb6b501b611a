/*
 * Chooses the strategy: FIPS when the caller enables it; otherwise BouncyCastle when
 * mule.security.provider is BC; otherwise the default. A new strategy object is returned on every
 * build call.
 */
package com.garletia.agent.security.strategies;

import com.garletia.agent.security.model.AgentSecurityProvider;

public class CryptographyStrategyBuilder {

  public static final String MULE_SECURITY_PROVIDER_PROPERTY = "mule.security.provider";

  private boolean fipsEnabled;

  private CryptographyStrategyBuilder(boolean enableFips) {
    this.fipsEnabled = enableFips;
  }

  public static CryptographyStrategyBuilder newInstance(boolean enableFips) {
    return new CryptographyStrategyBuilder(enableFips);
  }

  public CryptographyStrategy build() {
    if (fipsEnabled) {
      return FipsCryptographyStrategy.newInstance();
    } else {
      // The comparison is exact and case-sensitive, so bc, BCFIPS or an unset property selects the
      // default strategy. When FIPS is enabled, this property is never read.
      if (AgentSecurityProvider.BC.name()
          .equals(System.getProperty(MULE_SECURITY_PROVIDER_PROPERTY))) {

        return BouncyCastleCryptographyStrategy.newInstance();
      } else {

        return DefaultCryptographyStrategy.newInstance();
      }
    }
  }

  public boolean isFipsEnabled() {
    return fipsEnabled;
  }
}
