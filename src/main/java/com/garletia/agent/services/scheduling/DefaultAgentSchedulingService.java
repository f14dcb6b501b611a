/*
 * Finds an application's flow schedulers through the deployment service that the runtime injects.
 * triggerScheduler looks the application up, then scans the application's registry for scheduler
 * sources and fires the one belonging to the named flow. Applying descriptor-managed configuration
 * only logs, and start and stop do nothing.
 */
package com.garletia.agent.services.scheduling;

import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.ConfigurableAgentService;

import java.util.Collections;
import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.source.SchedulerMessageSource;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;

/**
 * The schedulers of the applications' flows, found in each application's registry.
 */
@Named("mule.agent.scheduling.service")
@Singleton
public class DefaultAgentSchedulingService extends ConfigurableAgentService implements AgentSchedulingService,
    DeploymentServiceAware {

  private static final Logger LOGGER = LogManager.getLogger(DefaultAgentSchedulingService.class);

  /**
   * Injected by the runtime through DeploymentServiceAware. triggerScheduler needs it set before
   * it is called.
   */
  private DeploymentService deploymentService;

  @Override
  public void setDeploymentService(DeploymentService deploymentService) {
    this.deploymentService = deploymentService;
  }

  /**
   * No scheduler configuration is kept in the applications' descriptors by this agent, so a
   * started flow keeps the scheduler its application configures.
   */
  @Override
  public void applySchedulerConfigurationsManagedInApplicationDescriptor(String applicationName, String flowName) {
    // Logged at debug level only, so a flow start proceeds without any scheduler change.
    LOGGER.debug("No scheduler configuration to apply to flow {} of application {}", flowName, applicationName);
  }

  /**
   * @throws IllegalArgumentException if the application is unknown or the flow has no scheduler.
   */
  @Override
  public void triggerScheduler(String applicationName, String flowName) {
    // An unknown name yields null. An application without a registry is reported the same way,
    // since its sources cannot be searched.
    Application application = deploymentService.findApplication(applicationName);
    if (application == null || application.getRegistry() == null) {
      throw new IllegalArgumentException("Application " + applicationName + " does not exist.");
    }
    // Each scheduler source's location names its root container, which is the flow holding it. The
    // first source whose root container equals flowName is chosen. For example, flowName
    // "poll-orders" matches a source located in flow "poll-orders". When no source matches, the
    // exception names both the flow and the application.
    SchedulerMessageSource scheduler = application.getRegistry().lookupAllByType(SchedulerMessageSource.class).stream()
        .filter(source -> flowName.equals(source.getLocation().getRootContainerName()))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Flow " + flowName + " of application " + applicationName
            + " has no scheduler."));
    // Fires the source once, apart from its regular schedule.
    scheduler.trigger();
  }

  /**
   * The service has no handlers to notify.
   */
  @Override
  public List<InternalMessageHandler> getInternalHandlers() {
    return Collections.emptyList();
  }

  /**
   * Start and stop do nothing, because each trigger resolves everything from the deployment
   * service at call time.
   */
  @Override
  protected void doStart() {
  }

  @Override
  protected void doStop() {
  }
}
