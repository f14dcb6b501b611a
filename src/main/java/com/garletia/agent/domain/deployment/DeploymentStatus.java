package com.garletia.agent.domain.deployment;

/**
 * Step of a deployment that a deployment notification reports.
 */
public enum DeploymentStatus {
  DEPLOYMENT_STARTED, DEPLOYED, DEPLOYMENT_FAILED, CONTEXT_CREATED, CONTEXT_INITIALISED, CONTEXT_STARTED,
  CONTEXT_STOPPED, UNDEPLOYING, UNDEPLOYED, UNDEPLOYMENT_FAILED
}
