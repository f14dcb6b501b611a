/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.module.deployment.api;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.config.custom.CustomizationService;

/** Told about each step of deploying and undeploying an artifact; every method does nothing by default. */
public interface DeploymentListener {

  default void onDeploymentStart(String artifactName) {}

  default void onDeploymentSuccess(String artifactName) {}

  default void onDeploymentFailure(String artifactName, Throwable cause) {}

  default void onUndeploymentStart(String artifactName) {}

  default void onUndeploymentSuccess(String artifactName) {}

  default void onUndeploymentFailure(String artifactName, Throwable cause) {}

  default void onArtifactCreated(String artifactName, CustomizationService customizationService) {}

  default void onArtifactInitialised(String artifactName, Registry registry) {}

  default void onArtifactStarted(String artifactName, Registry registry) {}

  default void onArtifactStopped(String artifactName, Registry registry) {}
}
