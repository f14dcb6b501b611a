/*
 * Wraps the ApplicationMetrics of every application from one poll into a single Serializable
 * value, so they can be handed on together; the list reference is kept and returned as given.
 */
package com.garletia.agent.domain.monitoring;

import java.io.Serializable;
import java.util.List;

/**
 * The metrics of every application taken in one poll.
 */
public class GroupedApplicationsMetrics implements Serializable {

  private static final long serialVersionUID = 1L;

  private List<ApplicationMetrics> applications;

  public GroupedApplicationsMetrics(List<ApplicationMetrics> applications) {
    this.applications = applications;
  }

  public List<ApplicationMetrics> getApplications() {
    return applications;
  }
}
