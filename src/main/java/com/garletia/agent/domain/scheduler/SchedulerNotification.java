package com.garletia.agent.domain.scheduler;

import java.io.Serializable;

/**
 * Tells the internal handlers that the schedulers of an application changed.
 */
public class SchedulerNotification implements Serializable {

  private static final long serialVersionUID = 1L;

  private String applicationName;

  public SchedulerNotification(String applicationName) {
    this.applicationName = applicationName;
  }

  public String getApplicationName() {
    return applicationName;
  }
}
