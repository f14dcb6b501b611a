/* Stand-in for the runtime maker's metering API (not served by any registry); not the real library. */
package org.mule.metrics.exporter.api;

import org.mule.metrics.api.instrument.LongCounter;
import org.mule.metrics.api.instrument.LongGauge;
import org.mule.metrics.api.instrument.LongUpDownCounter;
import org.mule.metrics.api.meter.Meter;

/**
 * Sends the measurements of a meter's instruments somewhere. The meter is registered first, then
 * each instrument to send is enabled.
 */
public interface MeterExporter {

  void registerMeterToExport(Meter meter);

  void enableExport(LongCounter longCounter);

  void enableExport(LongUpDownCounter upDownCounter);

  void enableExport(LongGauge longGauge);

  void dispose();
}
