package com.garletia.agent.buffer;

import java.io.Serializable;
import java.util.Collection;

/**
 * Holds the messages of a buffered handler until they are flushed.
 *
 * @param <T> Any serializable message.
 */
public interface Buffer<T extends Serializable> {

  void clean();

  void push(T t);

  void pushAll(Collection<T> messages);

  /**
   * Removes and returns the messages held.
   */
  Collection<T> get();

  long getSize();
}
