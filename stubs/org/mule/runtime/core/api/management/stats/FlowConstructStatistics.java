/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.core.api.management.stats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The event counters of a flow, or of a whole application. Events are counted while statistics
 * are enabled.
 */
public class FlowConstructStatistics {

  private final AtomicLong received = new AtomicLong();
  private final AtomicLong executionErrors = new AtomicLong();
  private final AtomicLong fatalErrors = new AtomicLong();
  private final AtomicLong processingTime = new AtomicLong();

  /** Counts one event that took the given time, failing or not. */
  public void addEvent(long processingMillis, boolean executionError) {
    received.incrementAndGet();
    processingTime.addAndGet(processingMillis);
    if (executionError) {
      executionErrors.incrementAndGet();
    }
  }

  public long getTotalEventsReceived() {
    return received.get();
  }

  public long getExecutionErrors() {
    return executionErrors.get();
  }

  public long getFatalErrors() {
    return fatalErrors.get();
  }

  public long getTotalProcessingTime() {
    return processingTime.get();
  }

  public long getAverageProcessingTime() {
    long events = received.get();
    return events == 0 ? 0 : processingTime.get() / events;
  }
}
