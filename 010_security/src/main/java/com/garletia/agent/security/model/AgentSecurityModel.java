/*
 * Maps each security model to the string that the mule.security.model system property is compared
 * against.
 */
package com.garletia.agent.security.model;

public enum AgentSecurityModel {

  FIPS140_2("fips140-2"), FIPS140_3("fips140-3"), NONE("");

  private String securityModel;

  AgentSecurityModel(String securityModel) {
    this.securityModel = securityModel;
  }

  public String value() {
    return securityModel;
  }
}
