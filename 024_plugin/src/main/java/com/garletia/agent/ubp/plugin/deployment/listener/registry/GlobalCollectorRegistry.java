/*
 * Supplies configuration values and the shared sampler task manager to pricing collectors and
 * exporters. Lookups read the configuration map, except that asset_id is resolved through the
 * agent application service when an application name was given.
 */
package com.garletia.agent.ubp.plugin.deployment.listener.registry;

import com.garletia.agent.services.ApplicationService;

import java.util.Map;

import org.mule.ubp.meter.api.collector.CollectorRegistry;
import org.mule.ubp.meter.api.sampler.PricingSamplerTaskManager;

public class GlobalCollectorRegistry implements CollectorRegistry {

    private final Map<String, Object> globalConfiguration;
    private final PricingSamplerTaskManager pricingSamplerTaskManager;
    private final ApplicationService agentApplicationService;
    /**
     * Stays null when the registry is built with the three-argument constructor, which disables
     * the asset_id lookup below.
     */
    private String applicationName;

    public GlobalCollectorRegistry(Map<String, Object> globalConfiguration, ApplicationService agentApplicationService, PricingSamplerTaskManager pricingSamplerTaskManager) {
        this.globalConfiguration = globalConfiguration;
        this.pricingSamplerTaskManager = pricingSamplerTaskManager;
        this.agentApplicationService = agentApplicationService;
    }

    public GlobalCollectorRegistry(String applicationName, Map<String, Object> globalConfiguration, ApplicationService agentApplicationService, PricingSamplerTaskManager pricingSamplerTaskManager) {
        this.applicationName = applicationName;
        this.globalConfiguration = globalConfiguration;
        this.pricingSamplerTaskManager = pricingSamplerTaskManager;
        this.agentApplicationService = agentApplicationService;
    }

    @Override
    public Object get(String key) {
        // With applicationName "orders", get("asset_id") asks the application service for that
        // name. With a null name the same key falls through to the map, which may hold no entry
        // and return null.
        if (key.equals("asset_id") && this.applicationName != null) {
            return agentApplicationService.getAssetId(this.applicationName);
        }
        return this.globalConfiguration.get(key);
    }

    @Override
    public PricingSamplerTaskManager getPricingSamplerManager() {
        return this.pricingSamplerTaskManager;
    }
}
