/*
 * Holds a KeyPair and hands out its private and public keys.
 */
package com.garletia.agent.security.model;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

public class KeyPairWrapper {

  private final KeyPair keyPair;

  private KeyPairWrapper(KeyPair keyPair) {
    this.keyPair = keyPair;
  }

  /**
   * Keeps the given pair as it is; if the pair is null, both getters throw NullPointerException.
   */
  public static KeyPairWrapper newInstance(KeyPair keyPair) {
    return new KeyPairWrapper(keyPair);
  }

  public PrivateKey getPrivateKey() {
    return keyPair.getPrivate();
  }

  public PublicKey getPublicKey() {
    return keyPair.getPublic();
  }
}
