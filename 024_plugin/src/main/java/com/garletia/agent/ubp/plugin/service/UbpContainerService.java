/*
 * Runs as an agent service, enabled only when the base service is enabled and the environment is
 * hybrid. It starts core-count metering and per-deployment metrics. doStart merges ingestion,
 * security and environment settings into one map, creates an hourly sampler manager and a
 * GlobalCollectorRegistry over that map, starts the core-count collector and sampling, then adds a
 * UbpMetricsDeploymentListener to the runtime deployment service. The deployment and scheduler
 * services must be set through their setters before start. doStop removes the listener and shuts
 * down the sampler scheduler.
 */
package com.garletia.agent.ubp.plugin.service;

import com.google.inject.Singleton;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.common.SecurityConfiguration;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.ApplicationService;
import com.garletia.agent.services.ConfigurableAgentService;
import com.garletia.agent.services.injector.SchedulerServiceAware;
import com.garletia.agent.ubp.plugin.deployment.listener.UbpMetricsDeploymentListener;
import com.garletia.agent.ubp.plugin.deployment.listener.registry.GlobalCollectorRegistry;
import com.garletia.agent.ubp.plugin.service.configuration.EnvironmentConfiguration;
import com.garletia.agent.ubp.plugin.service.configuration.EnvironmentSettings;
import com.garletia.agent.ubp.plugin.service.configuration.IngestionConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.core.api.util.ClassUtils;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;
import org.mule.ubp.meter.api.collector.CollectorRegistry;
import org.mule.ubp.meter.api.collector.PricingStatsCollector;
import org.mule.ubp.meter.common.cores.CoreCountCollectorProvider;

@Named("mule.agent.ubp.container.service")
@Singleton
public class UbpContainerService extends ConfigurableAgentService implements DeploymentServiceAware, SchedulerServiceAware
{
    /**
     * Serves both as the "sampler_name" value and as the scheduler name prefix, which gives
     * "core-counter-sampler".
     */
    public static final String CORE_COUNTER_SAMPLER_NAME = "core-counter";

    /**
     * Defaults to an empty JSON object when no ingestion settings are configured.
     */
    @Configurable("{}")
    private IngestionConfiguration ingestionConfiguration;

    @Configurable("{}")
    private SecurityConfiguration security;

    @Inject
    private AdministrationService administrationService;

    @Inject
    private ApplicationService agentApplicationService;

    private DeploymentService runtimeDeploymentService;
    private UbpMetricsDeploymentListener ubpMetricsDeploymentListener;
    private SchedulerService schedulerService;
    private SchedulerPricingMetricsSamplerTaskManager pricingSamplerManager;

    protected void doStart()
    {
        Map<String, Object> globalConfiguration = resolveGlobalConfiguration();
        // Is put into the same map object that the registry and the deployment listener receive,
        // so both see this entry.
        globalConfiguration.put("sampler_name", CORE_COUNTER_SAMPLER_NAME);
        // Samples once at start and then every hour.
        pricingSamplerManager = new SchedulerPricingMetricsSamplerTaskManager(schedulerService, CORE_COUNTER_SAMPLER_NAME, 1L, TimeUnit.HOURS);
        CollectorRegistry collectorRegistry = new GlobalCollectorRegistry(globalConfiguration, agentApplicationService, pricingSamplerManager);
        PricingStatsCollector coreCounterCollector = getCoreCounterCollectorProvider(collectorRegistry);
        coreCounterCollector.startCollection();
        pricingSamplerManager.startSampling();
        // Gets the same map as the registry, so the deployment listener also sees "sampler_name"
        // and the "core_counter" ingest group.
        this.ubpMetricsDeploymentListener = new UbpMetricsDeploymentListener(this.runtimeDeploymentService, agentApplicationService, schedulerService, globalConfiguration);
        this.runtimeDeploymentService.addDeploymentListener(ubpMetricsDeploymentListener);
    }

    protected void doStop()
    {
        // These null checks let doStop run after a start that failed early without throwing a
        // NullPointerException.
        if (this.ubpMetricsDeploymentListener != null)
        {
            this.runtimeDeploymentService.removeDeploymentListener(this.ubpMetricsDeploymentListener);
        }
        if (pricingSamplerManager != null)
        {
            this.pricingSamplerManager.stopSampling();
        }
    }

    public List<InternalMessageHandler> getInternalHandlers()
    {
        return Collections.emptyList();
    }

    public void setDeploymentService(DeploymentService deploymentService)
    {
        this.runtimeDeploymentService = deploymentService;
    }

    public void setSchedulerService(SchedulerService schedulerService)
    {
        this.schedulerService = schedulerService;
    }

    @Override
    public boolean isEnabled()
    {
        // On any non-hybrid environment the service stays disabled, whatever its own configuration
        // says.
        return super.isEnabled() && EnvironmentSettings.isHybrid();
    }

    private Map<String, Object> resolveGlobalConfiguration()
    {
        Map<String, Object> globalConfiguration = new HashMap<>();
        // Environment values are added afterwards and replace ingestion values with the same key.
        globalConfiguration.putAll(ingestionConfiguration.toMap(security));
        globalConfiguration.putAll(new EnvironmentConfiguration(administrationService).toMap());
        // Put last, so the group is always "core_counter", even if the earlier maps held that key.
        globalConfiguration.put("mulesoft.ingest.group", "core_counter");
        return globalConfiguration;
    }

    private PricingStatsCollector getCoreCounterCollectorProvider(CollectorRegistry collectorRegistry)
    {
        // Creates the collector with this class's loader as the context class loader, so the
        // provider loads its classes from the plugin.
        return ClassUtils.withContextClassLoader(this.getClass().getClassLoader(), () -> new CoreCountCollectorProvider().get(collectorRegistry));
    }
}
