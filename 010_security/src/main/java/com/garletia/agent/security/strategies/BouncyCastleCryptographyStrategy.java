/*
 * Keeps the default strategy's JKS keystore, RSA key generation and signing, and only adds
 * registration of the BouncyCastle JCA provider.
 */
package com.garletia.agent.security.strategies;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BouncyCastleCryptographyStrategy extends DefaultCryptographyStrategy {

  private BouncyCastleCryptographyStrategy() {
  }

  public static BouncyCastleCryptographyStrategy newInstance() {
    return new BouncyCastleCryptographyStrategy();
  }

  @Override
  public void loadSecurityProvider() {
    // Security.addProvider puts the provider at the lowest priority and returns -1 without change
    // when one with the same name is already installed, so repeated calls add nothing.
    Security.addProvider(new BouncyCastleProvider());
  }
}
