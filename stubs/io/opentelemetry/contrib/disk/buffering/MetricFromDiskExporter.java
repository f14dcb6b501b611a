/* Stand-in for the disk-buffering library of the versions the ingestion client was written for (not served here); hands on to the served version, which stores and reads the batches. */
package io.opentelemetry.contrib.disk.buffering;

import io.opentelemetry.contrib.disk.buffering.internal.exporter.FromDiskExporter;
import io.opentelemetry.contrib.disk.buffering.internal.serialization.deserializers.SignalDeserializer;
import io.opentelemetry.contrib.disk.buffering.internal.storage.FolderManager;
import io.opentelemetry.contrib.disk.buffering.internal.storage.Storage;
import io.opentelemetry.contrib.disk.buffering.internal.storage.responses.ReadableResult;
import io.opentelemetry.contrib.disk.buffering.internal.utils.SignalTypes;
import io.opentelemetry.sdk.common.Clock;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.export.MetricExporter;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the stored metric batches, oldest first, and sends them with the exporter. Each call
 * opens the folder afresh, so a batch that could not be sent is read again, whole, next time.
 */
public final class MetricFromDiskExporter implements FromDiskExporter {

  private static final Logger LOGGER = LogManager.getLogger(MetricFromDiskExporter.class);

  private final MetricExporter exporter;
  private final StorageConfiguration configuration;
  private final File folder;
  private final AtomicBoolean shutdown = new AtomicBoolean();

  private MetricFromDiskExporter(MetricExporter exporter, StorageConfiguration configuration) {
    this.exporter = exporter;
    this.configuration = configuration;
    this.folder = configuration.getSignalDir(SignalTypes.metrics);
  }

  public static MetricFromDiskExporter create(MetricExporter exporter, StorageConfiguration configuration)
      throws IOException {
    return new MetricFromDiskExporter(exporter, configuration);
  }

  @Override
  public boolean exportStoredBatch(long timeout, TimeUnit unit) throws IOException {
    if (shutdown.get()) {
      return false;
    }
    try (Storage<MetricData> storage = new Storage<>(
        FolderManager.create(folder, configuration.getFileStorageConfiguration(), Clock.getDefault()))) {
      ReadableResult<MetricData> batch = storage.readNext(SignalDeserializer.ofMetrics());
      if (batch == null) {
        return false;
      }
      try {
        boolean sent = exporter.export(batch.getContent()).join(timeout, unit).isSuccess();
        if (sent) {
          batch.delete();
        }
        if (configuration.isDebugEnabled()) {
          LOGGER.info("Stored batch of {} metrics {}", batch.getContent().size(), sent ? "sent" : "not sent, kept");
        }
        return sent;
      } finally {
        batch.close();
      }
    }
  }

  @Override
  public void shutdown() {
    shutdown.set(true);
  }
}
