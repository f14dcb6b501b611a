/* Stand-in for the disk-buffering library of the versions the ingestion client was written for (not served here); hands on to the served version, which stores and reads the batches. */
package io.opentelemetry.contrib.disk.buffering.internal.exporter;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Sends what was stored on disk, one batch at a time. */
public interface FromDiskExporter {

  /**
   * Sends the oldest stored batch that is ready to be read and removes it once sent. False when
   * nothing is ready or the batch could not be sent (it then stays stored).
   */
  boolean exportStoredBatch(long timeout, TimeUnit unit) throws IOException;

  void shutdown() throws IOException;
}
