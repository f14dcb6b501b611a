/* Stand-in for the runtime maker's metering API (not served by any registry); not the real library. */
package org.mule.metrics.exporter.config.api;

/** The settings a {@link org.mule.metrics.exporter.api.MeterExporter} is built from. */
public interface MeterExporterConfiguration {

  /** The value of the setting, null if it is not set. */
  String getStringValue(String key);
}
