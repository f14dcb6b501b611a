/*
 * Builds a buffer configuration from the given frequency, capacity, type and path, fills in a
 * retry count of 1 and 2 flush threads, then lets a subclass adjust it through doConfigure before
 * returning it.
 */
package com.garletia.agent.handlers.internal.buffer;

import com.garletia.agent.buffer.BufferConfiguration;
import com.garletia.agent.buffer.BufferConfigurationFactory;
import com.garletia.agent.buffer.BufferType;

/**
 * Base {@link BufferConfiguration} factory
 */
public abstract class BaseBufferConfigurationFactory implements BufferConfigurationFactory {

  private static final int DEFAULT_FLUSH_THREADS_NUMBER = 2;
  private static final int DEFAULT_RETRY_COUNT = 1;

  @Override
  public BufferConfiguration create(long flushFrequency, int maximumCapacity, BufferType bufferType, String filePath) {
    BufferConfiguration bufferConfiguration = new BufferConfiguration();
    bufferConfiguration.setFlushFrequency(flushFrequency);
    bufferConfiguration.setType(bufferType);
    bufferConfiguration.setMaximumCapacity(maximumCapacity);
    // A memory buffer gets no file path, so the path argument may be null for that type.
    if (bufferType != BufferType.MEMORY) {
      bufferConfiguration.setFilePath(filePath);
    }
    bufferConfiguration.setRetryCount(DEFAULT_RETRY_COUNT);
    bufferConfiguration.setFlushThreadsNumber(DEFAULT_FLUSH_THREADS_NUMBER);
    // Runs last so a subclass can overwrite any value set above.
    doConfigure(bufferConfiguration);
    return bufferConfiguration;
  }

  protected abstract void doConfigure(BufferConfiguration bufferConfiguration);
}
