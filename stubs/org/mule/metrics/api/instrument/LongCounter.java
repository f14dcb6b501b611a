/* Stand-in for the runtime maker's metering API (not served by any registry); not the real library. */
package org.mule.metrics.api.instrument;

/** A count that only grows. */
public interface LongCounter extends Instrument {

  /** The count so far. */
  long getValueAsLong();
}
