/*
 * Builds the flat map of resource attributes that describe the running worker: worker id, ingest
 * namespace, runtime and agent versions, and the plugin version. Values are read from the
 * AdministrationService given at construction on every toMap call, so nothing is cached and a
 * changed server id shows up on the next call. The five keys written are the same five that
 * UbpPluginConstants.resourceConfigurationAttributes returns.
 */
package com.garletia.agent.ubp.plugin.service.configuration;

import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.MULESOFT_AGENT_VERSION;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.MULESOFT_INGEST_NAMESPACE;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.MULESOFT_WORKER_ID;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.MULE_VERSION;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.RUNTIME_INVOCATION_USAGE_HSA;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.UBB_PLUGIN_VERSION;

import com.garletia.agent.services.AdministrationService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class EnvironmentConfiguration {

    /**
     * Stored as the worker id when the administration service reports no server id.
     */
    public static final String UNKNOWN = "UNKNOWN";
    private final AdministrationService administrationService;

    public EnvironmentConfiguration(AdministrationService administrationService) {
        this.administrationService = administrationService;
    }

    /**
     * Returns a new HashMap on each call, so a caller may change it without affecting later
     * results. The runtime and agent versions are stored as the service returns them; HashMap
     * accepts a null value, so a null version keeps its key.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> configuration = new HashMap<>();
        configuration.put(MULESOFT_WORKER_ID, resolveWorkerId());
        configuration.put(MULESOFT_INGEST_NAMESPACE, RUNTIME_INVOCATION_USAGE_HSA);
        configuration.put(MULE_VERSION, administrationService.getMuleVersion());
        configuration.put(MULESOFT_AGENT_VERSION, administrationService.getAgentVersion());
        configuration.put(UBB_PLUGIN_VERSION, "1.0-SNAPSHOT");
        return configuration;
    }

    private String resolveWorkerId() {
        // Only a null server id is replaced, so the worker id entry is never null; any non-null id
        // is kept exactly as given.
        return Optional.ofNullable(administrationService.getMuleServerId()).orElse(UNKNOWN);
    }
}
