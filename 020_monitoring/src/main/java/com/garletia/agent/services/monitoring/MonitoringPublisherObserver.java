/*
 * Converts each batch of Servo metrics into agent Metrics, passing timestamps through the date
 * service, then queues one delivery of the batch per enabled handler on a background thread.
 * Deliveries run one after another in submission order and do not block the caller of update. A
 * handler that fails is logged, and the other handlers still run.
 */
package com.garletia.agent.services.monitoring;

import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.DateService;
import com.netflix.servo.publish.MetricObserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonitoringPublisherObserver implements MetricObserver {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Each observer has one worker thread, so a slow handler delays later deliveries instead of
   * running alongside them.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private Set<InternalMessageHandler<ArrayList<Metric>>> metricHandlers;

  private DateService dateService;

  public MonitoringPublisherObserver(DateService dateService,
                                     Set<InternalMessageHandler<ArrayList<Metric>>> metricHandlers) {
    this.dateService = dateService;
    this.metricHandlers = metricHandlers;
  }

  @Override
  public void update(List<com.netflix.servo.Metric> metrics) {
    // The list is complete before any task is queued, and the same instance is passed to every
    // handler in this batch.
    final ArrayList<Metric> muleMetrics = new ArrayList<>();

    for (com.netflix.servo.Metric servoMetric : metrics) {
      // The Servo timestamp is in epoch milliseconds. The converted Metric stores whatever date
      // the date service returns.
      Date date = dateService.getDate(new Date(servoMetric.getTimestamp()));
      String metricName = servoMetric.getConfig().getName();
      Number metricValue = servoMetric.getNumberValue();
      muleMetrics.add(new Metric(date.getTime(), metricName, metricValue));
    }

    for (InternalMessageHandler<ArrayList<Metric>> handler : metricHandlers) {
      if (handler.isEnabled()) {
        executor.execute(() -> {
          try {
            handler.handle(muleMetrics);
          } catch (Throwable t) {
            LOGGER.info("There was an error pushing the metrics. Error: '{}'.", ExceptionUtils.getRootCauseMessage(t));
            LOGGER.debug("Metrics that couldn't be pushed: '{}'.", muleMetrics, t);
          }
        });
      }
    }
  }

  @Override
  public String getName() {
    return "Mule agent JXM publisher observer";
  }

}
