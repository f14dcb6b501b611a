/*
 * Bundles an application, the deployment step it reached and a message into one serializable
 * event; all three are set once by the constructor and are not checked, so any may be null.
 */
package com.garletia.agent.domain.deployment;

import java.io.Serializable;

/**
 * Tells the internal handlers of a step in an application's deployment.
 */
public class ApplicationMuleDeploymentNotification implements Serializable {

  private static final long serialVersionUID = 1L;

  private Application application;
  private DeploymentStatus deploymentStatus;
  private String message;

  public ApplicationMuleDeploymentNotification(Application application, DeploymentStatus deploymentStatus, String message) {
    this.application = application;
    this.deploymentStatus = deploymentStatus;
    this.message = message;
  }

  public Application getApplication() {
    return application;
  }

  public DeploymentStatus getDeploymentStatus() {
    return deploymentStatus;
  }

  public String getMessage() {
    return message;
  }
}
