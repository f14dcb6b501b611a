/* Stand-in for the runtime maker's metering API (not served by any registry); not the real library. */
package org.mule.ubp.meter.api.export;

import org.mule.metrics.exporter.api.MeterExporter;
import org.mule.metrics.exporter.config.api.MeterExporterConfiguration;
import org.mule.ubp.meter.api.collector.CollectorRegistry;

/** Makes the exporters of usage meters. Found with {@link java.util.ServiceLoader}. */
public interface PricingMeterExporterFactory {

  MeterExporter getMeterExporter(MeterExporterConfiguration configuration);

  String getName();

  void setCollectorRegistry(CollectorRegistry collectorRegistry);
}
