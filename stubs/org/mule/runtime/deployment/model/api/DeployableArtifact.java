/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.deployment.model.api;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;

/** An artifact the deployment service deploys: an application or a domain. */
public interface DeployableArtifact {

  String getArtifactName();

  /** The artifact's objects; null until the artifact is initialised. */
  Registry getRegistry();

  ArtifactClassLoader getArtifactClassLoader();

  void start();

  void stop();
}
