/* Stand-in for the runtime maker's metering library (not served by any registry); not the real library. */
package org.mule.ubp.meter.common.pricing;

import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonList;

import org.mule.metrics.api.meter.Meter;
import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.ubp.meter.api.collector.CollectorRegistry;
import org.mule.ubp.meter.api.collector.PricingStatsCollector;
import org.mule.ubp.meter.common.ExportingCollector;

/** Collects the usage of one application: the events it received, as a counter over its statistics. */
public class PricingCollectorProvider {

  public static final String METER_NAME = "pricing";
  public static final String EVENTS_RECEIVED = "events_received";

  public PricingStatsCollector pricingStatsCollector(AllStatistics allStatistics, CollectorRegistry collectorRegistry) {
    Meter meter = ExportingCollector.meter(METER_NAME, emptyMap());
    return new ExportingCollector(collectorRegistry, meter,
        singletonList(ExportingCollector.counter(meter, EVENTS_RECEIVED, "Events received by the application", "{events}",
            () -> allStatistics.getApplicationStatistics().getTotalEventsReceived())),
        emptyList());
  }
}
