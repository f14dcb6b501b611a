/*
 * Bridges the metrics exporter callbacks to a pricing sampler task. Registering a meter creates
 * the task from a telemetry reporter and the collector registry, and adds it to the registry's
 * shared sampler manager. Each instrument enabled afterwards is registered on that task.
 * registerMeterToExport must therefore run before any enableExport or dispose call, since they all
 * use the task it stored.
 */
package com.garletia.agent.ubp.plugin.meter.exporter;

import com.garletia.agent.ubp.plugin.meter.exporter.ingestion.client.IngestionClientTelemetryReporterFactory;
import com.garletia.agent.ubp.plugin.meter.exporter.sampler.UbpPluginMeterExporterSamplerTask;
import com.garletia.ingestion.telemetry.TelemetryReporter;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.mule.metrics.api.instrument.LongCounter;
import org.mule.metrics.api.instrument.LongGauge;
import org.mule.metrics.api.instrument.LongUpDownCounter;
import org.mule.metrics.api.meter.Meter;
import org.mule.metrics.exporter.api.MeterExporter;
import org.mule.metrics.exporter.config.api.MeterExporterConfiguration;
import org.mule.ubp.meter.api.collector.CollectorRegistry;

/**
 * Pricing implementation of {@link MeterExporter}. It registers the samplers for the source metrics and send update to the metrics with a fixed scheduler interval.
 */
public class UbpPluginMeterExporter implements MeterExporter {

    private final CollectorRegistry collectorRegistry;
    private final Supplier<TelemetryReporter> telemetryReporterSupplier;
    private final BiFunction<TelemetryReporter, CollectorRegistry,
            UbpPluginMeterExporterSamplerTask> pricingSamplerTaskCreator;
    /**
     * Set only by registerMeterToExport; a second call replaces it, and the earlier task stays
     * with the manager.
     */
    private UbpPluginMeterExporterSamplerTask sampler;

    public UbpPluginMeterExporter(CollectorRegistry collectorRegistry,
            Supplier<TelemetryReporter> telemetryReporterSupplier,
            BiFunction<TelemetryReporter, CollectorRegistry, UbpPluginMeterExporterSamplerTask> pricingSamplerTaskCreator) {
        this.collectorRegistry = collectorRegistry;
        this.telemetryReporterSupplier = telemetryReporterSupplier;
        this.pricingSamplerTaskCreator = pricingSamplerTaskCreator;
    }

    public UbpPluginMeterExporter(MeterExporterConfiguration configuration, CollectorRegistry collectorRegistry) {
        // The reporter is built from the exporter configuration lazily, once for each meter
        // registration, not when the exporter is constructed.
        this(collectorRegistry,
                () -> IngestionClientTelemetryReporterFactory.getTelemetryReporter(configuration),
                UbpPluginMeterExporterSamplerTask::new);
    }

    @Override
    public void registerMeterToExport(final Meter meter) {
        sampler = pricingSamplerTaskCreator.apply(telemetryReporterSupplier.get(), collectorRegistry);
        // The task is keyed by the registry's sampler_name, which the deployment listener sets to
        // the artifact name so undeployment can remove it.
        collectorRegistry.getPricingSamplerManager().addPricingSampler((String) collectorRegistry.get("sampler_name"), sampler);
    }

    @Override
    public void enableExport(final LongCounter longCounter) {
        sampler.registerForSampling(longCounter);
    }

    @Override
    public void enableExport(final LongUpDownCounter upDownCounter) {
        sampler.registerForSampling(upDownCounter);
    }

    @Override
    public void enableExport(final LongGauge longGauge) {
        sampler.registerForSampling(longGauge);
    }

    @Override
    public void dispose() {
        // Disposes only the task held in the field; its entry in the sampler manager is removed
        // separately, by artifact name, when the application is undeployed.
        sampler.dispose();
    }
}
