/*
 * Publishes application metrics on a fixed schedule once started, and turns on Mule statistics for
 * each artifact as it is initialised. doStart registers the deployment listener, builds the
 * publisher if none was given, and runs it on a single-thread scheduler every pollingFrequency
 * units of frequencyTimeUnit, with the first run immediate. doStop shuts that scheduler down and
 * removes the listener. The deployment service must be set, through setDeploymentService or a
 * constructor, before start; otherwise start only logs an error.
 */
package com.garletia.agent.services.monitoring;

import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.Type;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.ApplicationMetricService;
import com.garletia.agent.services.ConfigurableAgentService;
import com.garletia.agent.services.DateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;

@Named("mule.agent.application.metrics.publisher.service")
@Singleton
public class ApplicationMonitoringPublisherService extends ConfigurableAgentService
    implements ApplicationMetricService, DeploymentServiceAware {

  private static final Logger LOGGER = LogManager.getLogger(ApplicationMonitoringPublisherService.class);

  @Inject
  private Set<InternalMessageHandler<GroupedApplicationsMetrics>> metricHandlers;
  @Inject
  private DateService dateService;

  private ApplicationMetricPublisher publisher;
  private ScheduledExecutorService executor;
  private DeploymentService deploymentService;
  /**
   * A single listener instance is kept so that doStop removes the same object that doStart added.
   */
  private AgentApplicationDeploymentListener deploymentApplicationListener = new AgentApplicationDeploymentListener();

  /**
   * The schedule reads this and frequencyTimeUnit in doStart, so a schedule that is already
   * running keeps the period it was given.
   */
  @Configurable(type = Type.DYNAMIC, value = "60",
      description = "Frequency used to publish information, by default 60 seconds")
  Integer pollingFrequency;

  @Configurable(type = Type.DYNAMIC, value = "SECONDS",
      description = "Time unit for the frequency, by default seconds")
  TimeUnit frequencyTimeUnit;

  public ApplicationMonitoringPublisherService() {}

  /**
   * Builds the publisher from the given handlers and services. The next constructor accepts a
   * publisher that is already built.
   */
  public ApplicationMonitoringPublisherService(Set<InternalMessageHandler<GroupedApplicationsMetrics>> metricHandlers,
      DeploymentService deploymentService, Integer pollingFrequency, TimeUnit frequencyTimeUnit, DateService dateService) {
    this(metricHandlers, deploymentService, pollingFrequency, frequencyTimeUnit,
        new ApplicationMetricPublisher(metricHandlers, deploymentService, dateService));
  }

  public ApplicationMonitoringPublisherService(Set<InternalMessageHandler<GroupedApplicationsMetrics>> metricHandlers,
      DeploymentService deploymentService, Integer pollingFrequency,
      TimeUnit frequencyTimeUnit, ApplicationMetricPublisher publisher) {
    this.metricHandlers = metricHandlers;
    this.deploymentService = deploymentService;
    this.publisher = publisher;
    this.pollingFrequency = pollingFrequency;
    this.frequencyTimeUnit = frequencyTimeUnit;
  }

  @Override
  protected void doStart() throws MuleException {
    // Returning here leaves executor null, which doStop checks for.
    if (deploymentService == null) {
      LOGGER.error("Couldn't start the 'mule.agent.application.metrics.publisher.service' since the DeploymentService is null.");
      return;
    }
    // Enables Mule Application statistics on each initialised artifact
    deploymentService.addDeploymentListener(deploymentApplicationListener);
    // With the no-argument constructor the publisher is still null here. It is built from the
    // injected handlers and date service once the deployment service is known.
    if (publisher == null) {
      publisher = new ApplicationMetricPublisher(metricHandlers, deploymentService, dateService);
    }
    // A new executor is created on each start. With delay 0 and the defaults, publications run at
    // 0 s, 60 s, 120 s and so on.
    this.executor = Executors.newSingleThreadScheduledExecutor();
    this.executor.scheduleAtFixedRate(this.publisher, 0, this.pollingFrequency, this.frequencyTimeUnit);
  }

  @Override
  protected void doStop() throws MuleException {
    if (this.executor != null) {
      // shutdown lets a run already in progress finish, but cancels further periodic runs.
      this.executor.shutdown();
    }
    if (deploymentService != null) {
      deploymentService.removeDeploymentListener(deploymentApplicationListener);
    }
  }

  @Override
  public List<InternalMessageHandler> getInternalHandlers() {
    // Returns a new list, so changes made by callers do not reach the injected set.
    return new ArrayList<>(this.metricHandlers);
  }

  @Override
  public void setDeploymentService(DeploymentService deploymentService) {
    this.deploymentService = deploymentService;
  }

  @Override
  public boolean isEnabledByDefault() {
    return true;
  }


  /**
   * Enables the statistics of an artifact when it is initialised.
   */
  private class AgentApplicationDeploymentListener implements DeploymentListener {

    @Override
    public void onArtifactInitialised(String artifactName, Registry registry) {
      // Looks up the artifact's statistics under the registry name "_muleStatistics" and enables
      // them. If the name is absent, nothing happens.
      registry.lookupByName("_muleStatistics")
          .ifPresent(allStatistics -> ((AllStatistics) allStatistics).setEnabled(true));
    }

  }

}
