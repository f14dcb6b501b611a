package com.garletia.agent.installer.coreservices;

/**
 * The client id and secret of an organization, read from the platform's core services.
 */
public class Credentials {

  private final String orgId;
  private final String clientId;
  private final String clientSecret;

  public Credentials(String orgId, String clientId, String clientSecret) {
    this.orgId = orgId;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
  }


  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }
}
