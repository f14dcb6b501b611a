/* Stand-in for the runtime maker's metering API (not served by any registry); not the real library. */
package org.mule.ubp.meter.api.configuration;

import org.mule.metrics.exporter.config.api.MeterExporterConfiguration;
import org.mule.ubp.meter.api.collector.CollectorRegistry;

/**
 * Exporter settings read from a collector's registry. Found with {@link java.util.ServiceLoader}
 * and paired with the {@link org.mule.ubp.meter.api.export.PricingMeterExporterFactory} of the same
 * name.
 */
public interface PricingMeterExporterConfiguration extends MeterExporterConfiguration {

  String getName();

  void setContextParameters(CollectorRegistry contextParameters);

  CollectorRegistry getContextParameters();
}
