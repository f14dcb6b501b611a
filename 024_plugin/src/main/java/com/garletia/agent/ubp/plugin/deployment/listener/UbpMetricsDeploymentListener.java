/*
 * Reacts to application deployments by attaching a pricing statistics collector to each newly
 * deployed application, and removes that application's sampler on undeployment. Construction
 * builds or receives one sampler task manager and starts it at once, so every application the
 * listener sees shares it. On deployment the listener looks up the application and fetches its
 * statistics. It then builds a per-application copy of the global configuration and hands the
 * collector provider a GlobalCollectorRegistry that wraps that copy and the shared manager. The
 * artifact name links both halves: it becomes the sampler name on deploy and the removal key on
 * undeploy.
 */
package com.garletia.agent.ubp.plugin.deployment.listener;

import com.garletia.agent.services.ApplicationService;
import com.garletia.agent.ubp.plugin.deployment.listener.registry.GlobalCollectorRegistry;
import com.garletia.agent.ubp.plugin.exception.UpbMetricsException;
import com.garletia.agent.ubp.plugin.service.SchedulerPricingMetricsSamplerTaskManager;
import com.garletia.agent.ubp.plugin.stats.retriever.AllStatisticsRetriever;
import com.garletia.agent.ubp.plugin.stats.retriever.DefaultAllStatisticsRetriever;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.runtime.core.api.util.ClassUtils;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.ubp.meter.api.collector.CollectorRegistry;
import org.mule.ubp.meter.api.collector.PricingStatsCollector;
import org.mule.ubp.meter.common.pricing.PricingCollectorProvider;

/**
 * A {@link DeploymentListener} which uses the container Metric API to react to new application deployments.
 */
public class UbpMetricsDeploymentListener implements DeploymentListener {

    /**
     * Thread name given to the sampler task manager that the scheduler-based constructor builds.
     */
    public static final String METRICS_SCHEDULER_THREAD_NAME = "metrics-sampler";

    private final DeploymentService runtimeDeploymentService;
    private final AllStatisticsRetriever allStatisticsRetriever;
    private final PricingCollectorProvider pricingStatsCollectorProvider;
    /**
     * Shared base configuration, which is only read here because each deployment copies it before
     * adding its own keys.
     */
    private final Map<String, Object> globalConfiguration;
    /**
     * One manager for all applications; each application's sampler is added to it and removed from
     * it under the application's artifact name.
     */
    private final SchedulerPricingMetricsSamplerTaskManager pricingSamplerManager;
    private final ApplicationService agentApplicationService;

    /**
     * Creates a listener which uses the required dependencies to do the pricing measurements
     *
     * @param runtimeDeploymentService runtime application registry
     * @param schedulerService         scheduler service to be used for the samplers
     * @param globalConfiguration      the configuration parameters used to create the Pricing Meter Exporter
     */
    public UbpMetricsDeploymentListener(DeploymentService runtimeDeploymentService, ApplicationService agentApplicationService, SchedulerService schedulerService,
            Map<String, Object> globalConfiguration) {
        // Falls back to the default statistics retriever and a new collector provider.
        this(runtimeDeploymentService, agentApplicationService, schedulerService, new DefaultAllStatisticsRetriever(),
                new PricingCollectorProvider(), globalConfiguration);
    }

    public UbpMetricsDeploymentListener(DeploymentService runtimeDeploymentService, ApplicationService agentApplicationService, SchedulerService schedulerService,
            AllStatisticsRetriever allStatisticsRetriever, PricingCollectorProvider pricingStatsCollectorProvider,
            Map<String, Object> globalConfiguration) {
        // Builds the shared sampler manager on the given scheduler, with the metrics-sampler
        // thread name and a one-minute interval.
        this(runtimeDeploymentService, agentApplicationService, allStatisticsRetriever, pricingStatsCollectorProvider, globalConfiguration,
                new SchedulerPricingMetricsSamplerTaskManager(schedulerService, METRICS_SCHEDULER_THREAD_NAME, 1L, TimeUnit.MINUTES));
    }

    public UbpMetricsDeploymentListener(DeploymentService runtimeDeploymentService, ApplicationService agentApplicationService,
            AllStatisticsRetriever allStatisticsRetriever,
            PricingCollectorProvider pricingStatsCollectorProvider, Map<String, Object> globalConfiguration,
            SchedulerPricingMetricsSamplerTaskManager pricingSamplerManager) {
        this.runtimeDeploymentService = runtimeDeploymentService;
        this.agentApplicationService = agentApplicationService;
        this.allStatisticsRetriever = allStatisticsRetriever;
        this.pricingStatsCollectorProvider = pricingStatsCollectorProvider;
        this.globalConfiguration = globalConfiguration;
        this.pricingSamplerManager = pricingSamplerManager;
        // Sampling is started once per listener, here, before any deployment event; later
        // deployments only add samplers to this already-started manager or remove them.
        this.pricingSamplerManager.startSampling();
    }

    /**
     * when we have a new deployment it will create a pricing stats collector and after the collector is created it will get the sampling.
     *
     * @param deployedArtifactName the artifact deployed.
     */
    @Override
    public void onDeploymentSuccess(String deployedArtifactName) {
        // A null result is treated as an error: the unchecked UpbMetricsException ends the
        // callback and no collector is created for that name.
        Application application = runtimeDeploymentService.findApplication(deployedArtifactName);
        if (application == null) {
            throw new UpbMetricsException(String.format("The application could not be found on deployment success. Application: %s", deployedArtifactName));
        }
        AllStatistics allStatistics = this.allStatisticsRetriever.getAllStatistics(application);

        // A new map per deployment keeps the per-application keys added below out of the shared
        // globalConfiguration and out of other applications' registries.
        final Map<String, Object> assetConfiguration = new HashMap<>();
        assetConfiguration.putAll(globalConfiguration);
        // The group when we export pricing metrics is always invocation usage
        assetConfiguration.put("mulesoft.ingest.group", "invocation_usage");
        // The deployed name becomes the sampler name; UbpPluginMeterExporter reads it to register
        // its sampler, and onUndeploymentSuccess removes by the same name. Because these puts
        // follow putAll, they override any global entries with the same keys.
        assetConfiguration.put("sampler_name", deployedArtifactName);

        // The registry receives the artifact name, so its asset_id lookups are answered by the
        // agent application service instead of the map.
        PricingStatsCollector pricingStatsCollector = getPricingStatsCollector(allStatistics,
                new GlobalCollectorRegistry(application.getArtifactName(), assetConfiguration, agentApplicationService, this.pricingSamplerManager));
        pricingStatsCollector.startCollection();
    }

    private PricingStatsCollector getPricingStatsCollector(AllStatistics allStatistics, CollectorRegistry collectorRegistry) {
        // Runs the provider with the plugin's class loader as the thread context class loader. Any
        // lookup done through the context loader while the collector is created then resolves
        // against the plugin's classes rather than the caller's.
        return ClassUtils.withContextClassLoader(this.getClass().getClassLoader(),
                () -> {
                    return pricingStatsCollectorProvider.pricingStatsCollector(allStatistics, collectorRegistry);
                });
    }


    @Override
    public void onUndeploymentSuccess(String artifactName) {
        // Removes only the sampler registered under this artifact name; nothing else created at
        // deployment is touched by this method.
        this.pricingSamplerManager.removePricingSamplerFor(artifactName);
    }
}
