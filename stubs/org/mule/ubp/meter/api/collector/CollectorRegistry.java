/* Stand-in for the runtime maker's metering API (not served by any registry); not the real library. */
package org.mule.ubp.meter.api.collector;

import org.mule.ubp.meter.api.sampler.PricingSamplerTaskManager;

/** What a usage collector is given: its settings, and the manager that runs its samplers. */
public interface CollectorRegistry {

  /** The value of the setting, null if it is not set. */
  Object get(String key);

  PricingSamplerTaskManager getPricingSamplerManager();
}
