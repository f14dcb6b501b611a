package com.garletia.ingestion.client;

import io.opentelemetry.contrib.disk.buffering.internal.exporter.FromDiskExporter;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.ThreadUtils;

/**
 * Base for a background loop that drains disk-buffered batches. Subclasses must set
 * fromDiskExporter in initialize(). The loop runs until close() is called or its thread is
 * interrupted.
 */
@Slf4j
abstract class DiskBufferExporter implements Runnable,
    Closeable {

  FromDiskExporter fromDiskExporter;
  private final Duration scanFrequency;
  private final Duration exportTimeout;
  private final AtomicBoolean isRunning = new AtomicBoolean(false);
  private final AtomicBoolean isClosed = new AtomicBoolean(false);

  protected DiskBufferExporter(@NonNull Duration scanFrequency,
      @NonNull Duration exportTimeout) {
    this.scanFrequency = scanFrequency;
    this.exportTimeout = exportTimeout;
  }

  @Override
  public void run() {
    isRunning.set(true);
    try {
      initialize();
      // Stray files are purged after initialization and before the first export.
      purgeUnrecognizedFiles();

      while (isRunning.get() && !isClosed.get()) {
        // The thread sleeps only when nothing was exported, so a backlog drains back to back.
        if(!exportBatch()){
          log.debug("No batch to export. Sleeping for scan frequency: {}",
              scanFrequency);
          try {
          ThreadUtils.sleep(scanFrequency);
          }
          catch (InterruptedException e) {
            log.error("Disk buffer exporter thread interrupted", e);
            // Restores the interrupt flag that the sleep cleared.
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
    } catch (Throwable e) {
      log.error("Disk buffer exporter failed", e);
    } finally {
      try {
        // initialize() may have failed before the exporter was created
        if (fromDiskExporter != null) {
          fromDiskExporter.shutdown();
        }
      } catch (IOException e) {
        log.error("Failed to shutdown disk buffer exporter", e);
      }
      log.info("Disk buffer exporter stopped");
    }
  }

  abstract void initialize() throws IOException;

  abstract void purgeUnrecognizedFiles() throws IOException;

  protected void purgeUnrecognizedFiles(String directory) throws IOException {
    log.debug("Purging unrecognized files in directory: {}", directory);
    File dir = ClientUtils.ensureDirectory(directory);
    // Buffer files are named by a numeric timestamp; anything else is removed
    File[] files = dir.listFiles((parent, name) -> {
      try {
        // Names that parse as a long are kept. For example, "12345" stays and "abc.tmp" is
        // deleted.
        Long.parseLong(name);
        return false;
      } catch (Exception e) {
        return true;
      }
    });
    // listFiles returns null if the path cannot be listed.
    if (files != null) {
      for (File file : files) {
        log.warn("Deleting unrecognized file: {}", file.getName());
        FileUtils.forceDelete(file);
      }
    }

  }

  /**
   * Returns false both when nothing is stored and on IOException, so a read failure also waits one
   * scan period.
   */
  private boolean exportBatch() {
    try {
      if(fromDiskExporter.exportStoredBatch(exportTimeout.toMillis(),
          TimeUnit.MILLISECONDS)) {
        log.debug("Exported stored batch");
        return true;
      }
      log.debug("Either there was no stored batch in the disk or the http exporter failed");
    } catch (IOException e) {
      log.error("Failed to export batch", e);
    }

    return false;
  }

  /**
   * This only sets the stop flags. The loop exits after the current export or sleep ends, and shutdown
   * runs in run() on the loop's thread.
   */
  @Override
  public void close() {
    log.info("Closing disk buffer exporter...");
    isClosed.set(true);
    isRunning.set(false);
  }

}
