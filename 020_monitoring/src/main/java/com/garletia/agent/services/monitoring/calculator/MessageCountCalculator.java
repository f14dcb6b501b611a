/*
 * Reports messages since the previous sample as a difference of cumulative counts, or the full
 * count when there is no earlier sample.
 */
package com.garletia.agent.services.monitoring.calculator;

import com.garletia.agent.services.monitoring.StatisticsSample;

public class MessageCountCalculator {

  public long calculate(StatisticsSample currentRead, StatisticsSample lastRead) {
    if (lastRead == null) {
      return currentRead.getMessageCount();
    }
    return currentRead.getMessageCount() - lastRead.getMessageCount();
  }
}
