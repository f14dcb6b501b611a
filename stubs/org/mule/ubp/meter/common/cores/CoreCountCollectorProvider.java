/* Stand-in for the runtime maker's metering library (not served by any registry); not the real library. */
package org.mule.ubp.meter.common.cores;

import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonList;

import org.mule.metrics.api.meter.Meter;
import org.mule.ubp.meter.api.collector.CollectorRegistry;
import org.mule.ubp.meter.api.collector.PricingStatsCollector;
import org.mule.ubp.meter.common.ExportingCollector;

/** Collects the number of processor cores the runtime's host offers, as a gauge. */
public class CoreCountCollectorProvider {

  public static final String METER_NAME = "core-counts";
  public static final String CORE_COUNT = "core_count";

  public PricingStatsCollector get(CollectorRegistry collectorRegistry) {
    Meter meter = ExportingCollector.meter(METER_NAME, emptyMap());
    return new ExportingCollector(collectorRegistry, meter, emptyList(),
        singletonList(ExportingCollector.gauge(meter, CORE_COUNT, "Processor cores available to the runtime", "{cores}",
                                               () -> Runtime.getRuntime().availableProcessors())));
  }
}
