/* Stand-in for the runtime maker's metering API (not served by any registry); not the real library. */
package org.mule.ubp.meter.api.collector;

/** Collects one kind of usage and hands its instruments to the exporter found for it. */
public interface PricingStatsCollector {

  void startCollection();
}
