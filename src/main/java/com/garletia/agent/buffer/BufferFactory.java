package com.garletia.agent.buffer;

import com.garletia.agent.buffer.exception.BufferException;

import java.io.Serializable;

/**
 * Builds the buffer of a handler for the configured type.
 *
 * @param <T> Any serializable message.
 */
public interface BufferFactory<T extends Serializable> {

  Buffer<T> buildBuffer(BufferType bufferType, BufferConfiguration bufferConfiguration) throws BufferException;
}
