/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.deployment.model.api.application;

import org.mule.runtime.deployment.model.api.DeployableArtifact;
import org.mule.runtime.deployment.model.api.domain.Domain;

/** A deployed application. */
public interface Application extends DeployableArtifact {

  ApplicationStatus getStatus();

  Domain getDomain();
}
