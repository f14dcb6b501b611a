/*
 * Keeps serializable items in a file-backed BigQueue. Single adds are first held in a bounded
 * in-memory ring that a background task moves to disk. add writes into that ring, while addAll,
 * poll, pollAll and peek work on the disk queue directly. A second background task periodically
 * reclaims disk space. Items are turned into bytes with FST on the way in and back into objects on
 * the way out, and tuning values come from system properties, each with a default.
 */
package com.garletia.agent.handlers.internal.buffer.impl;

import com.leansoft.bigqueue.BigQueueImpl;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.nustaq.serialization.FSTConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a Persistent Queue based on Big Queue. This implementation has 2 modes, one of them is writing/reading directly to disk, and the other one
 * writes/reads in memory and flushes periodically to disk.
 *
 * @param <T> is the class of the objects to be sent.
 */
public class BigQueuePersistentQueue<T extends Serializable> implements PersistentQueue<T> {

  private static final Logger LOGGER = LoggerFactory.getLogger(BigQueuePersistentQueue.class);
  
  private static final int DEFAULT_DISK_CLEANING_FREQUENCY = 5000;
  private static final String DISK_CLEANING_FREQUENCY_KEY = "agent.big.queue.disk.cleaning.frequency";

  /**
   * Upper bound on how many items one pollAll call takes from disk; for example, with 25000 queued
   * and the default limit, a call returns 10000.
   */
  private static final int DEFAULT_DISK_BUFFER_MAX_FLUSHING_SIZE = 10000;
  private static final String DISK_BUFFER_MAX_FLUSHING_SIZE_KEY = "agent.disk.buffering.max.flushing.size";

  /**
   * Capacity of the in-memory ring that add writes into; the default ring is moved to disk every
   * 500 ms.
   */
  private static final int DEFAULT_MEMORY_BUFFER_SIZE = 10000;
  private static final String MEMORY_BUFFER_SIZE_KEY = "agent.disk.buffering.cache.size";

  private static final int DEFAULT_MEMORY_BUFFER_FLUSH_FREQUENCY = 500;
  private static final String MEMORY_BUFFER_FLUSH_FREQUENCY_KEY = "agent.disk.buffering.cache.flush.frequency";

  private static final FSTConfiguration FST_CONFIGURATION = FSTConfiguration.createUnsafeBinaryConfiguration();

  private final BigQueueImpl queueToFile;

  private Buffer memoryBuffer;
  private final ThreadFactory bigQueueCleanerThreadFactory = new BasicThreadFactory.Builder().namingPattern("bigqueue-cleaner-%d").build();
  private final ThreadFactory memoryBufferFlushThreadFactory = new BasicThreadFactory.Builder().namingPattern("memory-buffer-flush-%d").build();
  private ScheduledExecutorService scheduledExecutorService;
  private ScheduledExecutorService cacheFlushingExecutorService;
  /**
   * Serializes pollAll calls so two callers can't both read the same size and then poll more items
   * than are there.
   */
  private Object lock = new Object();

  public BigQueuePersistentQueue(@NotNull String queueFileName, @NotNull String queueFileDir) throws IOException {
    LOGGER.info("Creating the queue: '{}'.", new File(queueFileDir, queueFileName).getAbsolutePath());

    queueToFile = new BigQueueImpl(queueFileDir, queueFileName);

    scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(bigQueueCleanerThreadFactory);
    scheduledExecutorService.scheduleAtFixedRate(this::diskCleaner, getDiskCleaningFrequency(), getDiskCleaningFrequency(), TimeUnit.MILLISECONDS);

    cacheFlushingExecutorService = Executors.newSingleThreadScheduledExecutor(memoryBufferFlushThreadFactory);
    cacheFlushingExecutorService.scheduleAtFixedRate(() -> {
      try {
        // Drains only as many items as the ring held when the run began; items added meanwhile
        // wait for the next run.
        for (int i = memoryBuffer.size(); i > 0; i--) {
          addToDiskQueue((T) memoryBuffer.remove());
        }
      } catch (Throwable throwable) {
        LOGGER.error("Unhandled exception flushing the memory cache to disk.", throwable);
      }
    }, getCacheFlushingFrequency(), getCacheFlushingFrequency(), TimeUnit.MILLISECONDS);

    // Wrapped as synchronized because add callers and the flush thread use the ring concurrently;
    // a full CircularFifoBuffer drops its oldest item to take a new one.
    memoryBuffer = BufferUtils.synchronizedBuffer(new CircularFifoBuffer(getCacheSize()));
  }

  private int getCacheSize() {
    return Integer.valueOf(System.getProperty(MEMORY_BUFFER_SIZE_KEY, String.valueOf(DEFAULT_MEMORY_BUFFER_SIZE)));
  }

  private int getDiskCleaningFrequency() {
    return Integer.valueOf(System.getProperty(DISK_CLEANING_FREQUENCY_KEY, String.valueOf(DEFAULT_DISK_CLEANING_FREQUENCY)));
  }

  private long getCacheFlushingFrequency() {
    return Long.valueOf(System.getProperty(MEMORY_BUFFER_FLUSH_FREQUENCY_KEY, String.valueOf(DEFAULT_MEMORY_BUFFER_FLUSH_FREQUENCY)));
  }

  private long getMaxFlushingSize() {
    return Long.valueOf(System.getProperty(DISK_BUFFER_MAX_FLUSHING_SIZE_KEY, String.valueOf(DEFAULT_DISK_BUFFER_MAX_FLUSHING_SIZE)));
  }

  private void diskCleaner() {

    try {

      LOGGER.debug("Reclaiming free disk space. Queue size: '{}'.", queueToFile.size());
      // Free space is read on the filesystem root before and after gc, and the difference is
      // logged as recovered space.
      final long originalFreeSpace = new File("/").getFreeSpace();

      this.queueToFile.gc();

      final long currentFreeSpace = new File("/").getFreeSpace();
      final long recoveredSpace = currentFreeSpace - originalFreeSpace;
      LOGGER.debug(String.format("Before cleaning up: '%d', current free space: '%d'. Recovered space: '%d'.",
                                 originalFreeSpace, currentFreeSpace, recoveredSpace));
    } catch (Throwable throwable) {
      LOGGER.error("Unhandled exception cleaning the disk.", throwable);
    }
  }

  @Override
  public long size() {
    // Counts only items already on disk; items still in the in-memory ring from add are not
    // counted until the flush task moves them.
    return queueToFile.size();
  }

  @Override
  public boolean isEmpty() {
    return queueToFile.isEmpty();
  }

  @Override
  public boolean add(@NotNull T item) {
    // Goes to the in-memory ring, not to disk, so the item is visible to size, poll and pollAll
    // only after the next flush run.
    return memoryBuffer.add(item);
  }

  @Override
  public boolean addAll(@NotNull Collection<T> items) {

    Boolean result = true;
    for (T item : items) {
      // addToDiskQueue returns true or throws, so a failure ends the loop with the earlier items
      // already on disk.
      result = result & addToDiskQueue(item);
    }

    return result;
  }

  private boolean addToDiskQueue(@NotNull T item) {
    try {
      queueToFile.enqueue(serialize(item));
      return true;
    } catch (IOException e) {
      LOGGER.error("There was an error adding the object {} to the queue.", item, e);
      // The IOException is wrapped in an unchecked exception that reaches the caller, including
      // the flush task, which logs it.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void clear() {
    try {
      memoryBuffer.clear();
      queueToFile.removeAll();
    } catch (IOException e) {
      LOGGER.error("There was an error removing all the items from the queue.", e);
      throw new IllegalStateException(e);
    }
  }

  @Override
  public T poll() {
    try {
      // A null from dequeue gives a null result through deserialize.
      return this.deserialize(queueToFile.dequeue());
    } catch (IOException e) {
      LOGGER.error("There was an error polling the object from the queue.", e);
      throw new IllegalStateException(e);
    }
  }

  @Override
  public Collection<T> pollAll() {
    CircularFifoBuffer buffer = new CircularFifoBuffer();

    synchronized (lock) {
      // Takes the smaller of the disk size and the flushing limit; for example, size 300 with
      // limit 10000 gives 300 polls.
      Long amount = Math.min(size(), getMaxFlushingSize());
      if (amount > 0) {
        buffer = new CircularFifoBuffer(amount.intValue());
        while (amount > 0) {
          buffer.add(poll());
          amount--;
        }
      }
    }

    return buffer;
  }

  @Override
  public T peek() {
    try {
      return this.deserialize(queueToFile.peek());
    } catch (Exception e) {
      LOGGER.error("There was an error peeking an object from the queue.", e);
      throw new IllegalStateException(e);
    }
  }

  private byte[] serialize(T object) {
    return FST_CONFIGURATION.asByteArray(object);
  }

  private T deserialize(byte[] serialized) {

    if (null == serialized) {
      return null;
    }

    return (T) FST_CONFIGURATION.asObject(serialized);
  }
}
