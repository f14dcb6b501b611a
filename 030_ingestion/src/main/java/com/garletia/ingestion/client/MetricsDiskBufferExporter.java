/*
 * Binds the generic disk-draining loop to metrics. initialize creates a MetricFromDiskExporter
 * that reads batches stored under the configured storage and sends them through the given
 * MetricExporter. Purging targets the metrics subfolder of the storage root, so for a root of
 * /var/buf only /var/buf/metrics is scanned.
 */
package com.garletia.ingestion.client;

import io.opentelemetry.contrib.disk.buffering.MetricFromDiskExporter;
import io.opentelemetry.contrib.disk.buffering.StorageConfiguration;
import io.opentelemetry.contrib.disk.buffering.internal.utils.SignalTypes;
import io.opentelemetry.sdk.metrics.export.MetricExporter;

import java.io.IOException;
import java.time.Duration;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MetricsDiskBufferExporter extends DiskBufferExporter {

  private final MetricExporter metricExporter;
  private final StorageConfiguration storageConfiguration;


  protected MetricsDiskBufferExporter(@NonNull MetricExporter metricExporter,
      @NonNull StorageConfiguration storageConfiguration,
      @NonNull Duration scanFrequency,
      @NonNull Duration exportTimeout) {
    super(scanFrequency, exportTimeout);
    this.metricExporter = metricExporter;
    this.storageConfiguration = storageConfiguration;
  }

  @Override
  void initialize() throws IOException {
    log.debug("Initializing metrics disk buffer exporter...");
    this.fromDiskExporter = MetricFromDiskExporter.create(metricExporter,
        storageConfiguration);
  }

  @Override
  void purgeUnrecognizedFiles() throws IOException {
    purgeUnrecognizedFiles(
        storageConfiguration.getRootDir() + "/" + SignalTypes.metrics.name());
  }

}
