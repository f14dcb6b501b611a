/*
 * Loads one snapshot of grouped application metrics per run and passes that same snapshot to each
 * enabled handler. A handler that throws is logged and skipped, and the remaining handlers still
 * receive the snapshot.
 */
package com.garletia.agent.services.monitoring;

import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.DateService;
import com.garletia.agent.services.monitoring.loaders.ApplicationMetricsLoader;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.module.deployment.api.DeploymentService;

public class ApplicationMetricPublisher implements Runnable {

  private static final Logger LOGGER = LogManager.getLogger(ApplicationMetricPublisher.class);

  private final Collection<InternalMessageHandler<GroupedApplicationsMetrics>> handlers;
  private final ApplicationMetricsLoader loader;

  /**
   * Builds its own ApplicationMetricsLoader from the deployment and date services. The other
   * constructor takes a loader that is already built.
   */
  public ApplicationMetricPublisher(Collection<InternalMessageHandler<GroupedApplicationsMetrics>> handlers,
      DeploymentService deploymentService, DateService dateService) {
    this(handlers, new ApplicationMetricsLoader(deploymentService, dateService));
  }

  public ApplicationMetricPublisher(Collection<InternalMessageHandler<GroupedApplicationsMetrics>> handlers,
      ApplicationMetricsLoader loader) {
    this.handlers = handlers;
    this.loader = loader;
  }

  @Override
  public void run() {
    GroupedApplicationsMetrics metrics = loader.loadMetrics();

    send(metrics);
  }

  private void send(GroupedApplicationsMetrics metrics) {
    for (InternalMessageHandler<GroupedApplicationsMetrics> handler : handlers) {
      // The enabled flag is checked on every run, so a handler that is switched on or off takes
      // effect from the next run.
      if (handler.isEnabled()) {
        try {
          handler.handle(metrics);
        } catch (Exception e) {
          LOGGER.error(String.format("Could not publish metrics to %s, cause: %s", handler.getClass().getSimpleName(),
                                     e.getMessage()));
          LOGGER.debug("Exception: ", e);
        }
      }
    }
  }

}
