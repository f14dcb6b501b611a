package com.garletia.agent.domain.deployment;

import java.io.Serializable;

/**
 * Tells the internal handlers of a step in a domain's deployment.
 */
public class DomainMuleDeploymentNotification implements Serializable {

  private static final long serialVersionUID = 1L;

  private Domain domain;

  public DomainMuleDeploymentNotification(Domain domain) {
    this.domain = domain;
  }

  public Domain getDomain() {
    return domain;
  }
}
