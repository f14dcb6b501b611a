/* Stand-in for the runtime maker's metering API (not served by any registry); not the real library. */
package org.mule.metrics.api.instrument;

/** A value read as it is now. */
public interface LongGauge extends Instrument {

  /** The current value. */
  long getValueAsLong();
}
