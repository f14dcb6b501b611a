/* Stand-in for the runtime maker's metering API (not served by any registry); not the real library. */
package org.mule.ubp.meter.api.sampler;

/** Reads its instruments and reports them; run once per sampling period. */
public interface PricingSamplerTask {

  void sample();
}
