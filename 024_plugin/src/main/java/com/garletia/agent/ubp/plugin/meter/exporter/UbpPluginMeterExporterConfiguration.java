package com.garletia.agent.ubp.plugin.meter.exporter;

import org.mule.ubp.meter.api.collector.CollectorRegistry;
import org.mule.ubp.meter.api.configuration.PricingMeterExporterConfiguration;

public class UbpPluginMeterExporterConfiguration implements PricingMeterExporterConfiguration {

    /**
     * Collector Registry which contains the default configuration values as well application level specific parameters.
     */
    private CollectorRegistry collectorRegistry;

    /**
     * @param key the parameter name
     * @return the value for the asociated parameter
     */
    @Override
    public String getStringValue(String key) {
        // Returns null for an absent key and throws ClassCastException for a non-String value. The
        // call fails if setContextParameters has not run.
        return (String) collectorRegistry.get(key);
    }

    @Override
    public String getName() {
        return "default";
    }

    @Override
    public void setContextParameters(CollectorRegistry contextParameters) {
        // Must be called before getStringValue, because the registry is null until then.
        this.collectorRegistry = contextParameters;
    }

    @Override
    public CollectorRegistry getContextParameters() {
        return collectorRegistry;
    }
}
