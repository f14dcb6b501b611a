/* Stand-in for the disk-buffering library of the versions the ingestion client was written for (not served here); hands on to the served version, which stores and reads the batches. */
package io.opentelemetry.contrib.disk.buffering;

import io.opentelemetry.contrib.disk.buffering.internal.utils.SignalTypes;
import io.opentelemetry.contrib.disk.buffering.storage.impl.FileMetricStorage;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.metrics.InstrumentType;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.export.MetricExporter;

import java.io.IOException;
import java.util.Collection;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes each batch to the metrics folder of the storage root instead of sending it; a batch that
 * cannot be written is sent with the delegate at once.
 */
public final class MetricToDiskExporter implements MetricExporter {

  private static final Logger LOGGER = LogManager.getLogger(MetricToDiskExporter.class);

  private final MetricExporter delegate;
  private final FileMetricStorage storage;
  private final MetricExporter toDisk;
  private final Function<InstrumentType, AggregationTemporality> typeToTemporality;

  private MetricToDiskExporter(MetricExporter delegate, FileMetricStorage storage,
                               Function<InstrumentType, AggregationTemporality> typeToTemporality) {
    this.delegate = delegate;
    this.storage = storage;
    this.typeToTemporality = typeToTemporality;
    this.toDisk = io.opentelemetry.contrib.disk.buffering.exporters.MetricToDiskExporter.builder(storage)
        .setAggregationTemporalitySelector(typeToTemporality::apply)
        .build();
  }

  public static MetricToDiskExporter create(MetricExporter delegate, StorageConfiguration configuration,
                                            Function<InstrumentType, AggregationTemporality> typeToTemporality) {
    return new MetricToDiskExporter(delegate,
        FileMetricStorage.create(configuration.getSignalDir(SignalTypes.metrics), configuration.getFileStorageConfiguration()),
        typeToTemporality);
  }

  @Override
  public CompletableResultCode export(Collection<MetricData> metrics) {
    CompletableResultCode stored = toDisk.export(metrics);
    if (stored.isSuccess()) {
      return stored;
    }
    LOGGER.warn("Could not store a batch of {} metrics on disk, sending it now", metrics.size());
    return delegate.export(metrics);
  }

  @Override
  public CompletableResultCode flush() {
    return toDisk.flush();
  }

  @Override
  public CompletableResultCode shutdown() {
    try {
      storage.close();
    } catch (IOException e) {
      LOGGER.warn("Could not close the metrics storage", e);
    }
    toDisk.shutdown();
    return delegate.shutdown();
  }

  @Override
  public AggregationTemporality getAggregationTemporality(InstrumentType instrumentType) {
    return typeToTemporality.apply(instrumentType);
  }
}
