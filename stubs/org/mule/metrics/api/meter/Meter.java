/* Stand-in for the runtime maker's metering API (not served by any registry); not the real library. */
package org.mule.metrics.api.meter;

import java.util.function.BiConsumer;

/** A named group of instruments, with attributes that every measurement of its instruments carries. */
public interface Meter {

  String getName();

  /** Hands each attribute (name, value) to the consumer. */
  void forEachAttribute(BiConsumer<String, String> consumer);
}
