package com.garletia.ingestion.telemetry;

import com.garletia.ingestion.client.TelemetryIngestionClient;

import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.LongGauge;
import io.opentelemetry.api.metrics.Meter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * The {@code TelemetryReporter} class is responsible for managing and reporting telemetry data.
 * It provides functionality to register and update metrics such as long counters and long gauges,
 * and sends the collected data to a backend system through a telemetry ingestion client.
 *
 * <p>This class uses an internal {@link Meter} to create and manage metrics. The metrics are
 * registered with metadata such as name, description, and unit, and values can be incremented
 * or updated dynamically. Optional attributes can also be attached to metrics for additional
 * context.
 *
 * <p>Telemetry data is sent to a backend system using a {@link TelemetryIngestionClient}.
 * Attributes such as resource metadata can be attached to metrics to enrich them with additional
 * context at the client level.
 *
 * <p>This class is intended to be used as part of a telemetry instrumentation framework that
 * collects, processes, and exports observability data for monitoring purposes.
 */
@Slf4j
public class TelemetryReporter {

  private final Meter meter;
  /**
   * These attributes are merged before the per-call attributes, so a per-call value wins when both
   * use the same key.
   */
  final Map<String, Object> commonDataPointAttributes;
  /**
   * Re-registering a name replaces the stored instrument for that name.
   */
  private final Map<String, LongCounter> registryLongCounter = new HashMap<>();
  private final Map<String, LongGauge> registryLongGauge = new HashMap<>();
  /**
   * This is a shared singleton held by every reporter in the process.
   */
  private final MapToAttributesMapper mapToAttributesMapper = MapToAttributesMapper.getInstance();
  @Getter
  TelemetryIngestionClient telemetryIngestionClient;



  public static TelemetryReporterBuilder builder() {
    return new TelemetryReporterBuilder();
  }

  TelemetryReporter(@NonNull TelemetryIngestionClient telemetryIngestionClient, @NonNull Map<String, Object> commonDataPointAttributes) {
    this.telemetryIngestionClient = telemetryIngestionClient;

    // The meter comes from the client's OpenTelemetry instance, so the instruments export through
    // that client.
    this.meter = telemetryIngestionClient.getOpenTelemetry().getMeter(TelemetryReporter.class.getName());

    this.commonDataPointAttributes = commonDataPointAttributes;
  }

  /**
   * Registers a new long counter metric with the provided name, description, and unit.
   *
   * <p>This method logs the registration of the counter and initializes it using the
   * {@link Meter} object to create a long counter. The counter is stored in an internal
   * registry for later use.
   *
   * @param name The name of the counter metric to be registered.
   * @param description A description of the purpose or significance of the counter.
   * @param unit The unit of measurement for the counter values.
   */
  public void registerLongCounter(String name, String description, String unit) {
    log.debug("Registering long counter: {}", name);
    registryLongCounter.put(name, meter.counterBuilder(name)
        .setDescription(description)
        .setUnit(unit)
        .build());
    // Every register and update method ends with this call, whichever entry point is used.
    telemetryIngestionClient.startMetricsDiskBufferExporterIfNeeded();
  }

  /**
   * Increments the value of a registered long counter by the specified amount.
   *
   * <p>This method logs the increment operation and delegates to
   * {@link #incrementLongCounter(String, long, Map)} with an empty attributes map.
   * If the counter has been registered, its value is updated with the specified increment.
   *
   * @param name The name of the counter metric to be incremented.
   * @param value The value by which the counter is to be incremented.
   */
  public void incrementLongCounter(String name, long value) {
    log.debug("Incrementing long counter: {} by {}", name, value);
    incrementLongCounter(name, value, Collections.emptyMap());
    telemetryIngestionClient.startMetricsDiskBufferExporterIfNeeded();
  }

  /**
   * Increments the value of a registered long counter by the specified amount with optional attributes.
   *
   * <p>This method logs the increment operation and checks if the counter is registered.
   * If the counter exists, its value is updated with the specified increment, and
   * additional attributes are mapped to be associated with the counter update.
   * Common data point attributes are also included in the metric context.
   *
   * @param name The name of the counter metric to be incremented.
   * @param value The value by which the counter is to be incremented.
   * @param attributes A map of optional attributes to associate with the counter update.
   */
  public void incrementLongCounter(String name, long value, Map<String, Object> attributes) {
    log.debug("Incrementing long counter: {} by {} with attributes", name, value);
    // An update for a name that was never registered is ignored. Only the debug line above records
    // it.
    if (registryLongCounter.containsKey(name)) {
      registryLongCounter
          .get(name)
          .add(value,
              mapToAttributesMapper.map(Arrays.asList(commonDataPointAttributes, attributes)));
    }
    telemetryIngestionClient.startMetricsDiskBufferExporterIfNeeded();
  }

  /**
   * Registers a new long gauge metric with the provided name, description, and unit.
   *
   * <p>This method logs the registration of the gauge and initializes it using the
   * {@link Meter} object to create a long gauge. The gauge is stored in an internal
   * registry for later use.
   *
   * @param name The name of the gauge metric to be registered.
   * @param description A description of the purpose or significance of the gauge.
   * @param unit The unit of measurement for the gauge values.
   */
  public void registerLongGauge(String name, String description, String unit) {
    log.debug("Registering long gauge: {}", name);
    registryLongGauge.put(name, meter.gaugeBuilder(name)
        .ofLongs()
        .setDescription(description)
        .setUnit(unit)
        .build());
    telemetryIngestionClient.startMetricsDiskBufferExporterIfNeeded();
  }

  /**
   * Sets the value of a registered long gauge to the specified value.
   *
   * <p>This method logs the operation and delegates to {@link #setLongGauge(String, long, Map)}
   * with an empty map for attributes. The gauge is updated with the provided value.
   *
   * @param name The name of the gauge metric to be updated.
   * @param value The value to set for the gauge.
   */
  public void setLongGauge(String name, long value) {
    log.debug("Setting long gauge: {} to {}", name, value);
    setLongGauge(name, value, Collections.emptyMap());
    telemetryIngestionClient.startMetricsDiskBufferExporterIfNeeded();
  }

  /**
   * Sets the value of a registered long gauge with optional attributes.
   *
   * <p>This method logs the operation and updates the gauge value if it exists within the internal registry.
   * Optional attributes are merged with the common data point attributes and applied to the gauge update.
   *
   * @param name The name of the gauge metric to be updated.
   * @param value The value to set for the gauge.
   * @param attributes A map of optional attributes to associate with the gauge update.
   */
  public void setLongGauge(String name, long value, Map<String, Object> attributes) {
    log.debug("Setting long gauge: {} to {} with attributes", name, value);
    // An unregistered gauge name is ignored, just as for counters. A set replaces the previous
    // value for the same attribute set.
    if (registryLongGauge.containsKey(name)) {
      registryLongGauge
          .get(name)
          .set(value,
              mapToAttributesMapper.map(Arrays.asList(commonDataPointAttributes, attributes)));
    }
    telemetryIngestionClient.startMetricsDiskBufferExporterIfNeeded();
  }

  /**
   * Gets the current status of the disk buffer for telemetry data.
   *
   * @return Optional containing DiskBufferStatus if disk buffering is configured, empty Optional otherwise
   */
  public java.util.Optional<DiskBufferStatus> getDiskBufferStatus() {
    return telemetryIngestionClient.getDiskBufferStatus();
  }
}
