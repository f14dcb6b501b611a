/*
 * Keystore formats; each constant's name is passed straight to KeyStore.getInstance.
 */
package com.garletia.agent.security.model;

public enum KeystoreType {
  PKCS12,
  JKS,
  FIPS;
}
