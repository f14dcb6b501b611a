package com.garletia.ingestion.telemetry;

import java.io.File;
import java.time.Duration;

import lombok.Getter;

/**
 * Represents the current status of the disk buffer for telemetry data.
 */
@Getter
public class DiskBufferStatus {
  /**
   * Whether disk buffering is enabled.
   */
  private final boolean diskBufferingEnabled;

  /**
   * Whether the disk buffer exporter is currently running.
   */
  private final boolean exporterRunning;

  /**
   * The directory path where buffer files are stored.
   */
  private final String diskBufferDirectory;

  /**
   * Current number of files in the buffer.
   */
  private final int totalBufferedFiles;

  /**
   * Total size of all buffer files in bytes.
   */
  private final long totalBufferedSizeBytes;

  /**
   * Age of the oldest buffer file in milliseconds, or null if buffer is empty.
   */
  private final Long oldestBufferedAgeMs;

  /**
   * Age of the newest buffer file in milliseconds, or null if buffer is empty.
   */
  private final Long newestBufferedAgeMs;

  /**
   * Age threshold in milliseconds, calculated from configuration, beyond which the buffer is considered stuck.
   */
  private final long bufferStuckThresholdMs;

  public DiskBufferStatus(boolean diskBufferingEnabled, boolean exporterRunning, String diskBufferDirectory,
                         int totalBufferedFiles, long totalBufferedSizeBytes,
                         Long oldestBufferedAgeMs, Long newestBufferedAgeMs, long bufferStuckThresholdMs) {
    this.diskBufferingEnabled = diskBufferingEnabled;
    this.exporterRunning = exporterRunning;
    this.diskBufferDirectory = diskBufferDirectory;
    this.totalBufferedFiles = totalBufferedFiles;
    this.totalBufferedSizeBytes = totalBufferedSizeBytes;
    this.oldestBufferedAgeMs = oldestBufferedAgeMs;
    this.newestBufferedAgeMs = newestBufferedAgeMs;
    this.bufferStuckThresholdMs = bufferStuckThresholdMs;
  }

  /**
   * Creates DiskBufferStatus by scanning the metrics buffer directory.
   * Scans all files whose names parse as a long and returns the total number of files,
   * total size, and age of oldest/newest files.
   */
  public static DiskBufferStatus createWithFileScanning(String diskBufferDirectory, boolean exporterRunning,
      Duration exportInterval, Duration maxFileAgeWrite,
      Duration initialBackoff, double backoffMultiplier, Duration maxBackoff, int maxAttempts) {
    // A null directory means disk buffering is off: the status reports disabled, a zero threshold
    // and no ages, so isBufferStuck() is false.
    if (diskBufferDirectory == null) {
      return new DiskBufferStatus(false, false, null, 0, 0, null, null, 0);
    }

    // Calculate the stuck threshold from configuration
    long bufferStuckThresholdMs =
        calculateBufferStuckThreshold(exportInterval, maxFileAgeWrite, initialBackoff, backoffMultiplier, maxBackoff,
                                      maxAttempts);

    // Only the "metrics" subdirectory is scanned, not the buffer root itself.
    String metricsDir = diskBufferDirectory + "/metrics";
    File dir = new File(metricsDir);

    // A configured directory that does not exist yet still reports buffering as enabled, with an
    // empty buffer.
    if (!dir.exists() || !dir.isDirectory()) {
      return new DiskBufferStatus(true, exporterRunning, diskBufferDirectory, 0, 0, null, null, bufferStuckThresholdMs);
    }

    // Only regular files whose whole name parses as a long are counted. The name is read as an
    // epoch-millisecond timestamp, so "1700" counts and "1700.tmp" does not.
    File[] files = dir.listFiles(f -> {
      if (!f.isFile()) {
        return false;
      }
      try {
        Long.parseLong(f.getName());
        return true;
      } catch (NumberFormatException e) {
        return false;
      }
    });
    // listFiles returns null on an I/O error, and that case is reported the same as an empty
    // buffer.
    if (files == null || files.length == 0) {
      return new DiskBufferStatus(true, exporterRunning, diskBufferDirectory, 0, 0, null, null, bufferStuckThresholdMs);
    }

    long totalSize = 0;
    long oldestTimestamp = Long.MAX_VALUE;
    long newestTimestamp = Long.MIN_VALUE;
    // One clock reading is used for every file, so the oldest and newest ages are measured from
    // the same instant.
    long currentTime = System.currentTimeMillis();

    for (File file : files) {
      totalSize += file.length();
      try {
        // The filter above already guarantees that the name parses, so both bounds are always
        // updated here.
        long timestamp = Long.parseLong(file.getName());
        oldestTimestamp = Math.min(oldestTimestamp, timestamp);
        newestTimestamp = Math.max(newestTimestamp, timestamp);
      } catch (NumberFormatException e) {
        // Ignore files that don't have numeric names
      }
    }

    // The files array is non-empty at this point, so the sentinels are always replaced and both
    // ages are non-null. Example: now 10000 and names 4000 and 9000 give ages 6000 and 1000. A
    // name later than the clock gives a negative age.
    Long oldestAge = (oldestTimestamp == Long.MAX_VALUE) ? null : (currentTime - oldestTimestamp);
    Long newestAge = (newestTimestamp == Long.MIN_VALUE) ? null : (currentTime - newestTimestamp);

    return new DiskBufferStatus(true, exporterRunning, diskBufferDirectory, files.length, totalSize,
        oldestAge, newestAge, bufferStuckThresholdMs);
  }

  /**
   * Determines if the buffer is stuck based on oldest file age exceeding the stuck threshold.
   *
   * @return true if there are files in the buffer and the oldest file age exceeds the stuck threshold
   */
  public boolean isBufferStuck() {
    // The comparison is strict, so an age exactly equal to the threshold is not stuck.
    return oldestBufferedAgeMs != null && oldestBufferedAgeMs > bufferStuckThresholdMs;
  }

  /**
   * Calculates the age after which buffered data is considered stuck.
   *
   * Sums the backoff delays of all retries after the first attempt (each delay multiplied by
   * backoffMultiplier and capped at maxBackoff), adds maxFileAgeWrite, and returns the larger
   * of that sum and exportInterval.
   *
   * @param exportInterval Duration between export attempts
   * @param maxFileAgeWrite Maximum file age for writing
   * @param initialBackoff Initial retry delay
   * @param backoffMultiplier Exponential backoff multiplier (e.g., 1.5)
   * @param maxBackoff Maximum retry delay
   * @param maxAttempts Maximum number of attempts
   * @return Stuck threshold in milliseconds
   */
  private static long calculateBufferStuckThreshold(Duration exportInterval,
                                                     Duration maxFileAgeWrite,
                                                     Duration initialBackoff,
                                                     double backoffMultiplier,
                                                     Duration maxBackoff,
                                                     int maxAttempts) {
    // Example: initialBackoff 1s, multiplier 2, maxBackoff 5s, maxAttempts 4. The loop adds 1000 +
    // 2000 + 4000 = 7000. With maxFileAgeWrite 30s that gives 37000, and an exportInterval of 60s
    // makes the result 60000.
    long exportIntervalMs = exportInterval.toMillis();
    long maxFileAgeWriteMs = maxFileAgeWrite.toMillis();

    // With maxAttempts 1 or less the loop adds nothing, so the threshold is maxFileAgeWrite or
    // exportInterval, whichever is larger.
    long totalRetryTimeMs = 0;

    // The first delay is used as given and is not capped by maxBackoff; only the delays computed
    // later are capped.
    long currentBackoffMs = initialBackoff.toMillis(); // First backoff
    long maxBackoffMs = maxBackoff.toMillis();

    // Simulate retry attempts to calculate cumulative backoff time
    for (int attempt = 1; attempt < maxAttempts; attempt++) {
      // Add the backoff before the next attempt
      totalRetryTimeMs += currentBackoffMs; // Backoff time

      // Calculate next backoff (exponential with max cap)
      long nextBackoffMs = Math.round(currentBackoffMs * backoffMultiplier);
      // The cap is applied before the value is added on the next pass, so no delay after the first
      // ever exceeds maxBackoff.
      currentBackoffMs = Math.min(nextBackoffMs, maxBackoffMs);
    }

    // Max file age plus all retry backoff time
    long thresholdFromRetries = maxFileAgeWriteMs + totalRetryTimeMs;

    // Never below the export interval
    return Math.max(exportIntervalMs, thresholdFromRetries);
  }
}
