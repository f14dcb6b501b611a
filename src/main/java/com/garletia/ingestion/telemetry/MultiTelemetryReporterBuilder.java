package com.garletia.ingestion.telemetry;

/**
 * Builder of a {@link MultiTelemetryReporter}, handed out by {@link MultiTelemetryReporter#builder()}.
 */
public class MultiTelemetryReporterBuilder {

  MultiTelemetryReporterBuilder() {
  }
}
