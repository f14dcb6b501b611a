/* Stand-in for the runtime maker's metering library (not served by any registry); not the real library. */
package org.mule.ubp.meter.common;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.metrics.api.instrument.LongCounter;
import org.mule.metrics.api.instrument.LongGauge;
import org.mule.metrics.api.meter.Meter;
import org.mule.metrics.exporter.api.MeterExporter;
import org.mule.ubp.meter.api.collector.CollectorRegistry;
import org.mule.ubp.meter.api.collector.PricingStatsCollector;
import org.mule.ubp.meter.api.configuration.PricingMeterExporterConfiguration;
import org.mule.ubp.meter.api.export.PricingMeterExporterFactory;

/**
 * A collector of one meter: on {@link #startCollection()} it finds the exporter factory and the
 * configuration of the same name through the context class loader's service files, hands both the
 * registry, registers the meter with the exporter and enables its instruments. An exporter that
 * fails is logged, so a wrong metering setting never stops the runtime.
 */
public class ExportingCollector implements PricingStatsCollector {

  private static final Logger LOGGER = LogManager.getLogger(ExportingCollector.class);

  private final CollectorRegistry collectorRegistry;
  private final Meter meter;
  private final List<LongCounter> counters;
  private final List<LongGauge> gauges;

  public ExportingCollector(CollectorRegistry collectorRegistry, Meter meter, List<LongCounter> counters,
                            List<LongGauge> gauges) {
    this.collectorRegistry = collectorRegistry;
    this.meter = meter;
    this.counters = counters;
    this.gauges = gauges;
  }

  @Override
  public void startCollection() {
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    for (PricingMeterExporterFactory factory : ServiceLoader.load(PricingMeterExporterFactory.class, classLoader)) {
      for (PricingMeterExporterConfiguration configuration : ServiceLoader.load(PricingMeterExporterConfiguration.class,
                                                                                classLoader)) {
        if (configuration.getName().equals(factory.getName())) {
          export(factory, configuration);
          return;
        }
      }
    }
    LOGGER.warn("No meter exporter found for meter '{}'", meter.getName());
  }

  private void export(PricingMeterExporterFactory factory, PricingMeterExporterConfiguration configuration) {
    try {
      factory.setCollectorRegistry(collectorRegistry);
      configuration.setContextParameters(collectorRegistry);
      MeterExporter exporter = factory.getMeterExporter(configuration);
      exporter.registerMeterToExport(meter);
      counters.forEach(exporter::enableExport);
      gauges.forEach(exporter::enableExport);
    } catch (RuntimeException e) {
      LOGGER.error("Could not export meter '{}': {}", meter.getName(), e.getMessage(), e);
    }
  }

  /** A meter with fixed attributes. */
  public static Meter meter(String name, Map<String, String> attributes) {
    return new Meter() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public void forEachAttribute(BiConsumer<String, String> consumer) {
        attributes.forEach(consumer);
      }
    };
  }

  /** A counter of the meter that reads its count from the source. */
  public static LongCounter counter(Meter meter, String name, String description, String unit, LongSupplier source) {
    return new LongCounter() {
      @Override
      public long getValueAsLong() {
        return source.getAsLong();
      }

      @Override
      public String getName() {
        return name;
      }

      @Override
      public String getDescription() {
        return description;
      }

      @Override
      public String getUnit() {
        return unit;
      }

      @Override
      public Meter getMeter() {
        return meter;
      }
    };
  }

  /** A gauge of the meter that reads its value from the source. */
  public static LongGauge gauge(Meter meter, String name, String description, String unit, LongSupplier source) {
    return new LongGauge() {
      @Override
      public long getValueAsLong() {
        return source.getAsLong();
      }

      @Override
      public String getName() {
        return name;
      }

      @Override
      public String getDescription() {
        return description;
      }

      @Override
      public String getUnit() {
        return unit;
      }

      @Override
      public Meter getMeter() {
        return meter;
      }
    };
  }
}
