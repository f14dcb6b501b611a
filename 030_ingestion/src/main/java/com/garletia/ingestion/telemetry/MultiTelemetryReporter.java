/*
 * Fans metrics out to one TelemetryReporter per distinct value, each created lazily on first use
 * and cached in a concurrent map. Registrations are only recorded here and replayed onto a
 * reporter when it is created. A reporter that already exists never receives a later registration,
 * so registering should come before the first update call. Each reporter gets its own copy of the
 * shared properties, the value as a resource attribute under key, and, for a disk queue, its own
 * subdirectory.
 */
package com.garletia.ingestion.telemetry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.ex.ConfigurationRuntimeException;

@Slf4j
public class MultiTelemetryReporter {

  /**
   * If the mapping function returns null, ConcurrentHashMap stores no entry, so a failed creation
   * is retried on the next call for that value.
   */
  final Map<String, TelemetryReporter> telemetryReportersMap = new ConcurrentHashMap<>();
  final Properties properties;
  final String key;
  /**
   * CopyOnWriteArrayList lets createReporter iterate these lists while other threads add
   * registrations.
   */
  final List<Map<String, String>> registeredLongCounterMetric = new CopyOnWriteArrayList<>();
  final List<Map<String, String>> registeredLongGaugeMetric = new CopyOnWriteArrayList<>();


  public static MultiTelemetryReporterBuilder builder() {
    return new MultiTelemetryReporterBuilder();
  }

  MultiTelemetryReporter(@NonNull String customKey, @NonNull Properties properties) {
    key = customKey;
    this.properties = properties;
  }


  public void registerLongCounter(String name, String description, String unit) {
    log.debug("Registering long counter metric: {}", name);
    // The keys name, desc and unit must match what createReporter reads back. Duplicate
    // registrations are kept and replayed in order.
    Map<String, String> metric = new java.util.HashMap<>();
    metric.put("name", name);
    metric.put("desc", description);
    metric.put("unit", unit);
    registeredLongCounterMetric.add(metric);
  }

  public void registerLongGauge(String name, String description, String unit) {
    log.debug("Registering long gauge metric: {}", name);
    Map<String, String> metric = new java.util.HashMap<>(3);
    metric.put("name", name);
    metric.put("desc", description);
    metric.put("unit", unit);
    registeredLongGaugeMetric.add(metric);

  }

  /**
   * For example, the first call with value "tenantA" builds and caches a reporter tagged with
   * key=tenantA. Later calls with "tenantA" reuse it. If creation fails, the update is dropped
   * after logging.
   */
  public void incrementLongCounter(String value, String name, long increment) {
    // Computed if absent for Thread Safety
    TelemetryReporter reporter = telemetryReportersMap.computeIfAbsent(value, v -> {
      try {
        return createReporter(v);
      } catch ( ConfigurationException | ConfigurationRuntimeException e) {
        log.warn("Failed to create reporter to increment long counter for value: {}", value, e);
        return null;
      }
    });
    if (reporter != null) {
      reporter.incrementLongCounter(name, increment);
    }
  }

  public void incrementLongCounter(String value, String name, long increment, Map<String, Object> attributes) {
    // Computed if absent for Thread Safety
    TelemetryReporter reporter = telemetryReportersMap.computeIfAbsent(value, v -> {
      try {
        return createReporter(v);
      } catch ( ConfigurationException | ConfigurationRuntimeException e) {
        log.warn("Failed to create reporter to increment long counter for value: {}", value, e);
        return null;
      }
    });
    if (reporter != null) {
      reporter.incrementLongCounter(name, increment, attributes);
    }
  }

  public void setLongGauge(String value, String name, long gaugeValue) {
    // Computed if absent for Thread Safety
    TelemetryReporter reporter = telemetryReportersMap.computeIfAbsent(value, v -> {
      try {
        return createReporter(v);
      } catch ( ConfigurationException | ConfigurationRuntimeException e) {
        log.warn("Failed to create reporter to set long gauge for value: {}", value, e);
        return null;
      }
    });
    if (reporter != null) {
      reporter.setLongGauge(name, gaugeValue);
    }
  }

  public void setLongGauge(String value, String name, long gaugeValue, Map<String, Object> attributes) {
    // Computed if absent for Thread Safety
    TelemetryReporter reporter = telemetryReportersMap.computeIfAbsent(value, v -> {
      try {
        return createReporter(v);
      } catch ( ConfigurationException | ConfigurationRuntimeException e) {
        log.warn("Failed to create reporter to set long gauge for value: {}", value, e);
        return null;
      }
    });
    if (reporter != null) {
      reporter.setLongGauge(name, gaugeValue, attributes);
    }
  }

  private TelemetryReporter createReporter(String value) throws ConfigurationException {
    Properties reporterProperties = new Properties();
    // Copying keeps the per-value root_dir change out of the shared properties used by every other
    // reporter.
    reporterProperties.putAll(properties);

    if (reporterProperties.get("telemetry.metrics.sending_queue.type") != null
        && reporterProperties.get("telemetry.metrics.sending_queue.type").toString().equals("disk")) {
      String originalRootDir = reporterProperties.get("telemetry.metrics.sending_queue.disk.root_dir").toString();
      // For example, root_dir "/buf" and value "tenantA" give "/buf/tenantA", so the disk buffers
      // of different values do not share a directory.
      String uniqueRootDir = originalRootDir + "/" + value;
      reporterProperties.setProperty("telemetry.metrics.sending_queue.disk.root_dir", uniqueRootDir);
    }

    // The builder stores the attribute as the property "telemetry.resource." followed by key.
    // Building may throw ConfigurationException, which the update methods catch.
    TelemetryReporter reporter = TelemetryReporter.builder()
        .withProperties(reporterProperties)
        .withResourceAttribute(key, value)
        .build();
    // Replays every registration recorded so far, so the new reporter knows all metric names; an
    // update for an unregistered name is ignored by TelemetryReporter.
    for (Map<String, String> metric : registeredLongCounterMetric) {
      reporter.registerLongCounter(metric.get("name"), metric.get("desc"), metric.get("unit"));
    }
    for (Map<String, String> metric : registeredLongGaugeMetric) {
      reporter.registerLongGauge(metric.get("name"), metric.get("desc"), metric.get("unit"));
    }

    return reporter;
  }

}
