/* Stand-in for the runtime maker's metering API (not served by any registry); not the real library. */
package org.mule.metrics.api.instrument;

import org.mule.metrics.api.meter.Meter;

/** One measured quantity of a {@link Meter}. */
public interface Instrument {

  String getName();

  String getDescription();

  String getUnit();

  Meter getMeter();
}
