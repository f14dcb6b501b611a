/*
 * Lists the domains deployed in the runtime. For each domain it asks the runtime's deployment
 * service for that domain's applications and keeps only their artifact names. The deployment
 * service must be injected before listDomains is called. The service keeps no state of its own, so
 * its start and stop steps do nothing.
 */
package com.garletia.agent.services.application;

import com.garletia.agent.domain.deployment.Domain;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.ConfigurableAgentService;
import com.garletia.agent.services.DomainService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.inject.Singleton;

import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;

/**
 * The domains that the runtime's deployment service holds, each with its applications' names.
 */
@Named("mule.agent.domain.service")
@Singleton
public class DefaultDomainService extends ConfigurableAgentService implements DomainService, DeploymentServiceAware {

  /**
   * Set by the runtime through DeploymentServiceAware. It stays null until then, and listDomains
   * dereferences it.
   */
  private DeploymentService deploymentService;

  @Override
  public void setDeploymentService(DeploymentService deploymentService) {
    this.deploymentService = deploymentService;
  }

  @Override
  public List<Domain> listDomains() {
    List<Domain> domains = new ArrayList<>();
    // Each domain is looked up by its artifact name. A domain with no applications gets an empty
    // list, and every call builds a new result.
    for (org.mule.runtime.deployment.model.api.domain.Domain domain : deploymentService.getDomains()) {
      List<String> applications = deploymentService.findDomainApplications(domain.getArtifactName()).stream()
          .map(Application::getArtifactName).collect(Collectors.toList());
      domains.add(new Domain(domain.getArtifactName(), applications));
    }
    return domains;
  }

  /**
   * The service has no handlers, so it sends out no notifications.
   */
  @Override
  public List<InternalMessageHandler> getInternalHandlers() {
    return Collections.emptyList();
  }

  /**
   * Start and stop do nothing, because each listDomains call reads the deployment service afresh.
   */
  @Override
  protected void doStart() {
  }

  @Override
  protected void doStop() {
  }
}
