/* Stand-in for the runtime maker's metering API (not served by any registry); not the real library. */
package org.mule.ubp.meter.api.sampler;

/** Runs the samplers added to it, each under a name. */
public interface PricingSamplerTaskManager {

  void addPricingSampler(String name, PricingSamplerTask pricingSamplerTask);
}
