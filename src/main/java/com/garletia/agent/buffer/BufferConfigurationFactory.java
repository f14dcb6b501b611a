package com.garletia.agent.buffer;

/**
 * Creates a {@link BufferConfiguration} with a given exhaustion behaviour.
 */
public interface BufferConfigurationFactory {

  BufferConfiguration create(long flushFrequency, int maximumCapacity, BufferType bufferType, String filePath);
}
