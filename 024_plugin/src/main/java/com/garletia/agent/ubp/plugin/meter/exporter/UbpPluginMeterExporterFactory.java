/*
 * Creates pricing meter exporters that share the collector registry injected through
 * setCollectorRegistry, so every exporter from one factory samples into the same registry and
 * manager.
 */
package com.garletia.agent.ubp.plugin.meter.exporter;

import org.mule.metrics.exporter.api.MeterExporter;
import org.mule.metrics.exporter.config.api.MeterExporterConfiguration;
import org.mule.ubp.meter.api.collector.CollectorRegistry;
import org.mule.ubp.meter.api.export.PricingMeterExporterFactory;

public class UbpPluginMeterExporterFactory implements PricingMeterExporterFactory {

    /**
     * Must be set before getMeterExporter is called; otherwise the exporter is built with a null
     * registry.
     */
    private CollectorRegistry collectorRegistry;

    @Override
    public MeterExporter getMeterExporter(MeterExporterConfiguration configuration) {
        return new UbpPluginMeterExporter(configuration, collectorRegistry);
    }

    @Override
    public String getName() {
        return "default";
    }

    @Override
    public void setCollectorRegistry(CollectorRegistry collectorRegistry) {
        this.collectorRegistry = collectorRegistry;
    }

    public CollectorRegistry getCollectorRegistry() {
        return collectorRegistry;
    }
}
