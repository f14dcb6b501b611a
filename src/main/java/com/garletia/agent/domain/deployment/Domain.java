package com.garletia.agent.domain.deployment;

import java.io.Serializable;
import java.util.List;

/**
 * A domain of the runtime as the agent reports it, with the names of its applications.
 */
public class Domain implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
  private List<String> applications;

  public Domain(String name, List<String> applications) {
    this.name = name;
    this.applications = applications;
  }

  public String getName() {
    return name;
  }

  public List<String> getApplications() {
    return applications;
  }
}
