/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.deployment.model.api;

import org.mule.runtime.api.exception.MuleRuntimeException;

/** An artifact could not be deployed or undeployed. */
public class DeploymentException extends MuleRuntimeException {

  public DeploymentException(String message) {
    super(message);
  }

  public DeploymentException(String message, Throwable cause) {
    super(message, cause);
  }
}
