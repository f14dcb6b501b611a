/*
 * Turns two cumulative statistics samples into the mean response time per message for the interval
 * between them, dividing the response-time delta by the message-count delta from the shared
 * calculator.
 */
package com.garletia.agent.services.monitoring.calculator;

import com.garletia.agent.services.monitoring.StatisticsSample;

public class AverageResponseTimeCalculator {

  private final MessageCountCalculator messageCountCalculator;

  public AverageResponseTimeCalculator(MessageCountCalculator messageCountCalculator) {
    this.messageCountCalculator = messageCountCalculator;
  }

  public long calculate(StatisticsSample currentRead, StatisticsSample lastRead) {
    if (lastRead == null) {
      // With no earlier sample there is no interval, so the sample's own average is reported
      // unchanged.
      return currentRead.getAvgResponseTime();
    }
    long sampleMessageCount = messageCountCalculator.calculate(currentRead, lastRead);
    // Zero new messages would divide by zero, so 0 is reported instead.
    if (sampleMessageCount == 0) {
      return 0;
    }
    // The cast to double keeps the fraction so Math.round can round it. Example: accumulated 4000
    // then 5000 ms with 3 new messages gives 1000/3 = 333.33, returned as 333.
    double actualResult = (double) (currentRead.getAccumulatedResponseTime() - lastRead.getAccumulatedResponseTime()) / sampleMessageCount;
    return Math.round(actualResult);
  }
}
