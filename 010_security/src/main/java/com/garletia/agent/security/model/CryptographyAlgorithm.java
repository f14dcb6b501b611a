/*
 * Key generation algorithms; the constant name is passed to KeyPairGenerator.getInstance.
 */
package com.garletia.agent.security.model;

public enum CryptographyAlgorithm {
  RSA;
}
