/*
 * Pushes the readings of registered Mule counters and gauges to a TelemetryReporter each time
 * sample() runs. Registering an instrument adds it to a concurrent map and registers its name,
 * description and unit with the reporter, once per instrument. Counters are reported as the
 * increase since the value stored at their last report. Gauges are reported with the reading
 * stored at registration or at the previous sample. After each report the stored value is replaced
 * with the current reading. Each report carries the meter's attributes plus asset_id and ingest
 * group from the CollectorRegistry; a failure on one instrument is logged and the rest still run.
 */
package com.garletia.agent.ubp.plugin.meter.exporter.sampler;

import com.garletia.ingestion.telemetry.TelemetryReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.mule.metrics.api.instrument.Instrument;
import org.mule.metrics.api.instrument.LongCounter;
import org.mule.metrics.api.instrument.LongGauge;
import org.mule.metrics.api.instrument.LongUpDownCounter;
import org.mule.runtime.core.api.util.ClassUtils;
import org.mule.ubp.meter.api.collector.CollectorRegistry;
import org.mule.ubp.meter.api.sampler.PricingSamplerTask;

public class UbpPluginMeterExporterSamplerTask implements PricingSamplerTask
{
    private static final Logger LOGGER = LogManager.getLogger(UbpPluginMeterExporterSamplerTask.class);
    public static final String ERROR__UPDATING_INSTRUMENT_TEMPLATE = "Error while trying to update instrument [%s] of meter [%s]";
    private final CollectorRegistry collectorRegistry;
    /**
     * Maps each counter to its reading at the last report, which becomes the baseline for the next
     * delta.
     */
    private final Map<LongCounter, Long> longCounterMap = new ConcurrentHashMap<>();
    /**
     * Maps each gauge to the reading that the next sample will send.
     */
    private final Map<LongGauge, Long> longGaugeMap = new ConcurrentHashMap<>();
    private final TelemetryReporter telemetryReporter;

    public UbpPluginMeterExporterSamplerTask(TelemetryReporter telemetryReporter, CollectorRegistry collectorRegistry)
    {
        this.telemetryReporter = telemetryReporter;
        this.collectorRegistry = collectorRegistry;
    }

    @Override
    public void sample()
    {
        // Takes the same lock as counter registration, so counters cannot be added during a
        // sample; gauge registration locks longGaugeMap instead.
        synchronized (longCounterMap)
        {
            updateLongCounters();
            updateLongGauges();
        }
    }

    private void updateLongGauges()
    {

        longGaugeMap.forEach((longGauge, value) ->
                failsafeInstrumentUpdate(instrument ->
                {
                    Map<String, Object> attributes = resolveMeasurementAttributes(longGauge);
                    ClassUtils.withContextClassLoader(UbpPluginMeterExporterSamplerTask.class.getClassLoader(), () ->
                    {
                        telemetryReporter.setLongGauge(longGauge.getName(), value, attributes);
                    });
                    // Runs only after the report succeeds, so if setLongGauge throws, the old
                    // reading is sent again next time.
                    longGaugeMap.put(longGauge, longGauge.getValueAsLong());
                }, longGauge));
    }

    private void updateLongCounters()
    {
        longCounterMap.forEach((longCounter, previousValue) ->
                failsafeInstrumentUpdate(instrument ->
                {
                    // With a stored value of 40 and a current reading of 55, the delta sent is 15,
                    // and 55 becomes the new baseline.
                    long delta = instrument.getValueAsLong() - previousValue;
                    Map<String, Object> attributes = resolveMeasurementAttributes(instrument);
                    // The reporter is called with the plugin's class loader as the context loader.
                    ClassUtils.withContextClassLoader(UbpPluginMeterExporterSamplerTask.class.getClassLoader(), () ->
                    {
                        telemetryReporter.incrementLongCounter(instrument.getName(), delta, attributes);
                    });
                    // Skipped if incrementLongCounter throws, so an unsent increase stays in the
                    // next sample's delta.
                    longCounterMap.put(instrument, instrument.getValueAsLong());
                }, longCounter));
    }

    public void registerForSampling(LongCounter longCounter)
    {
        synchronized (longCounterMap)
        {
            if (!longCounterMap.containsKey(longCounter))
            {
                // A baseline of 0 makes the first sample report the counter's whole value.
                longCounterMap.put(longCounter, 0L);
                telemetryReporter.registerLongCounter(longCounter.getName(), longCounter.getDescription(), longCounter.getUnit());
            }
        }
    }

    public void registerForSampling(LongGauge longGauge)
    {
        synchronized (longGaugeMap)
        {
            if (!longGaugeMap.containsKey(longGauge))
            {
                // The gauge's reading at registration is what the first sample reports.
                longGaugeMap.put(longGauge, longGauge.getValueAsLong());
                telemetryReporter.registerLongGauge(longGauge.getName(), longGauge.getDescription(), longGauge.getUnit());
            }
        }
    }

    public synchronized void registerForSampling(LongUpDownCounter longUpDownCounter)
    {
        throw new UnsupportedOperationException("Up Down Counters are not supported");
    }

    public synchronized void dispose()
    {
    }

    /**
     * Catches any Exception from one instrument and logs it with the instrument and meter names,
     * so the remaining map entries are still processed.
     */
    private <T extends Instrument> void failsafeInstrumentUpdate(Consumer<T> instrumentUpdate, T instrument)
    {
        try
        {
            instrumentUpdate.accept(instrument);
        }
        catch (Exception e)
        {
            LOGGER.error(String.format(ERROR__UPDATING_INSTRUMENT_TEMPLATE, instrument.getName(), instrument.getMeter().getName()),e);
        }
    }

    /**
     * Starts from the meter's own attributes; asset_id and mulesoft.ingest.group from the registry
     * are put afterwards and replace meter attributes with the same keys.
     */
    private Map<String, Object> resolveMeasurementAttributes(Instrument instrument)
    {
        Map<String, Object> attributes = new HashMap<>();
        instrument.getMeter().forEachAttribute(attributes::put);
        // Optional.map is used only for its side effect: if the registry returns null for a key,
        // that key is left out.
        Optional.ofNullable(collectorRegistry.get("asset_id")).map(assetId -> attributes.put("asset_id", assetId));
        Optional.ofNullable(collectorRegistry.get("mulesoft.ingest.group")).map(ingestGroup -> attributes.put("mulesoft.ingest.group", ingestGroup));
        return attributes;
    }
}
