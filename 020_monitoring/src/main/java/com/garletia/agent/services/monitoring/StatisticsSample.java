/*
 * Holds an immutable set of one flow's counters under a name, taken either from a
 * FlowConstructStatistics object or from explicit values.
 */
package com.garletia.agent.services.monitoring;

import org.mule.runtime.core.api.management.stats.FlowConstructStatistics;

public class StatisticsSample {

  private final String name;
  private final long messageCount;
  private final long errorCount;
  private final long accumulatedResponseTime;
  private final long avgResponseTime;

  /**
   * Each value is read once at construction, so later changes to the statistics do not alter the
   * sample. The error count adds execution and fatal errors, so 3 execution errors and 1 fatal
   * error give 4.
   */
  public StatisticsSample(String name, FlowConstructStatistics statistics) {
    this(name, statistics.getTotalEventsReceived(), statistics.getExecutionErrors() + statistics.getFatalErrors(),
         statistics.getTotalProcessingTime(), statistics.getAverageProcessingTime());
  }

  /**
   * Stores the values as given, with no range or null checks.
   */
  public StatisticsSample(String name, long messageCount, long errorCount, long accumulatedResponseTime,
                          long avgResponseTime) {
    super();
    this.name = name;
    this.messageCount = messageCount;
    this.errorCount = errorCount;
    this.accumulatedResponseTime = accumulatedResponseTime;
    this.avgResponseTime = avgResponseTime;
  }

  public String getName() {
    return name;
  }

  public long getMessageCount() {
    return messageCount;
  }

  public long getErrorCount() {
    return errorCount;
  }

  public long getAccumulatedResponseTime() {
    return accumulatedResponseTime;
  }

  public long getAvgResponseTime() {
    return avgResponseTime;
  }

}
