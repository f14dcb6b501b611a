/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.deployment.model.api.application;

public enum ApplicationStatus {
  CREATED, INITIALISED, STARTED, STOPPED, DEPLOYMENT_FAILED, DESTROYED
}
