package com.garletia.agent.handlers.internal.buffer;

import com.garletia.agent.buffer.Buffer;
import com.garletia.agent.buffer.BufferConfiguration;
import com.garletia.agent.buffer.BufferFactory;
import com.garletia.agent.buffer.BufferType;
import com.garletia.agent.buffer.exception.BufferException;
import com.garletia.agent.handlers.internal.buffer.impl.DiskBuffer;
import com.garletia.agent.handlers.internal.buffer.impl.MemoryBuffer;

import java.io.Serializable;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Default buffer factory, it is responsible for creating a valid implementation of the {@link Buffer} interface
 * depending on the {@link BufferType} parameter and the {@link BufferConfiguration} object.
 *
 * @param <T> Any serializable message.
 */
@Named("mule.agent.buffer.factory.default")
@Singleton
public class DefaultBufferFactory<T extends Serializable> implements BufferFactory<T> {

  /**
   * The configuration is used only by the disk buffer.
   */
  @Override
  public Buffer<T> buildBuffer(BufferType bufferType, BufferConfiguration bufferConfiguration) throws BufferException {

    Buffer<T> buffer;
    // A null type throws NullPointerException from the switch itself.
    switch (bufferType) {
      case MEMORY:
        buffer = new MemoryBuffer<>();
        break;
      case DISK:
        buffer = new DiskBuffer<>(bufferConfiguration);
        break;
      // Reached by any BufferType constant other than MEMORY and DISK.
      default:
        throw new BufferException(String.format("Invalid BufferType [%s]", bufferType.toString()));
    }

    return buffer;
  }
}
