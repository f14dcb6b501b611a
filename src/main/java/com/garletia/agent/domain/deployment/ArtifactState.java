package com.garletia.agent.domain.deployment;

/**
 * State of an application or domain of the runtime; holds every name of the runtime's ApplicationStatus.
 */
public enum ArtifactState {
  CREATED, INITIALISED, STARTED, STOPPED, DEPLOYMENT_FAILED, DESTROYED
}
