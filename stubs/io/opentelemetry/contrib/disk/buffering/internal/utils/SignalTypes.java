/* Stand-in for the disk-buffering library of the versions the ingestion client was written for (not served here); hands on to the served version, which stores and reads the batches. */
package io.opentelemetry.contrib.disk.buffering.internal.utils;

/** The kinds of signal; each is kept in the sub-folder of the storage root named after it. */
public enum SignalTypes {
  metrics
}
