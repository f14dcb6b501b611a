/*
 * Holds messages in a synchronized linked list in memory; get hands back everything buffered so
 * far and empties the list.
 */
package com.garletia.agent.handlers.internal.buffer.impl;

import com.google.common.collect.Lists;
import com.garletia.agent.buffer.Buffer;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Memory buffer implementation inside {@link Buffer} interface.
 *
 * @param <T> Any serializable message.
 */
public class MemoryBuffer<T extends Serializable> implements Buffer<T> {

  private List<T> bufferElements = Collections.synchronizedList(Lists.newLinkedList());

  @Override
  public void clean() {
    bufferElements.clear();
  }

  @Override
  public void push(T t) {
    bufferElements.add(t);
  }

  @Override
  public void pushAll(Collection<T> collection) {
    bufferElements.addAll(collection);
  }

  @Override
  public Collection<T> get() {
    // Holding the list's own lock across the copy and the clear keeps a concurrent push from
    // landing between them and being cleared unseen.
    synchronized (bufferElements) {
      Collection<T> collection = Lists.<T>newLinkedList(bufferElements);
      clean();
      return collection;
    }
  }

  @Override
  public long getSize() {
    return bufferElements.size();
  }
}
