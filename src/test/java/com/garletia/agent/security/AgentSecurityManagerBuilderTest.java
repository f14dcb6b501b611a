/*
 * Checks that the manager built through useFipsConfigurationProperty picks its cryptography
 * strategy from the system properties mule.security.model and mule.security.provider. It also
 * checks that the default strategy, once initialised, makes RSA key pairs and matching signing
 * requests.
 */
package com.garletia.agent.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.agent.security.model.AgentSecurityProvider;
import com.garletia.agent.security.model.KeyPairWrapper;
import com.garletia.agent.security.strategies.BouncyCastleCryptographyStrategy;

import java.security.Security;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AgentSecurityManagerBuilderTest {

  @AfterEach
  void clearProperties() {
    // System properties are shared by the whole JVM and JUnit does not fix the order of tests, so
    // a BC or FIPS setting left behind would change what every later test builds.
    System.clearProperty("mule.security.model");
    System.clearProperty("mule.security.provider");
  }

  /**
   * A new manager on each call, so that each one sees the properties as they are at that moment;
   * the first test relies on this after every setProperty.
   */
  private static AgentSecurityManager fromProperties() {
    return AgentSecurityManagerBuilder.newInstance().useFipsConfigurationProperty().build();
  }

  @Test
  void strategyFollowsTheSecurityModelAndProvider() throws Exception {
    // With neither property set, the provider is DEFAULT and keystores are JKS.
    assertEquals(AgentSecurityProvider.DEFAULT, fromProperties().getCryptographyStrategy().getProvider());
    assertEquals("JKS", FipsUtils.getKeystoreType());

    System.setProperty("mule.security.provider", "BC");
    AgentSecurityManager bouncyCastle = fromProperties();
    assertTrue(bouncyCastle.getCryptographyStrategy() instanceof BouncyCastleCryptographyStrategy);
    bouncyCastle.initialize();
    assertNotNull(Security.getProvider("BC"));

    // The provider property is still BC here, yet the fips140-2 model gives BCFIPS: the model wins
    // over the provider.
    System.setProperty("mule.security.model", "fips140-2");
    AgentSecurityManager fips = fromProperties();
    assertTrue(fips.isFipsEnabled());
    assertEquals(AgentSecurityProvider.BCFIPS, fips.getCryptographyStrategy().getProvider());
    // The FIPS provider is not on this class path: the manager cannot be initialised.
    assertThrows(Exception.class, fips::initialize);
  }

  @Test
  void defaultStrategyGeneratesKeyPairAndSigningRequest() throws Exception {
    AgentSecurityManager manager = fromProperties();
    manager.initialize();

    KeyPairWrapper keyPair = manager.generateKeyPair();
    PKCS10CertificationRequest request = manager.generateAgentCertificateSigningRequest(keyPair);

    assertEquals(keyPair.getPublicKey(), new JcaPKCS10CertificationRequest(request).getPublicKey());
    // The default key pair is RSA with a 2048-bit modulus.
    assertEquals(2048, ((RSAPublicKey) keyPair.getPublicKey()).getModulus().bitLength());
  }
}
