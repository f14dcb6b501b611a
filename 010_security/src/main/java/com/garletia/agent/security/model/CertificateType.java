/*
 * Pairs the certificate type constant with its standard JCA type name.
 */
package com.garletia.agent.security.model;

public enum CertificateType {

  X509("X.509");

  private String type;

  CertificateType(String type) {
    this.type = type;
  }

  public String value() {
    return type;
  }
}
