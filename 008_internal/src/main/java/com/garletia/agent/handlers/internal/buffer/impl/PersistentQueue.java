package com.garletia.agent.handlers.internal.buffer.impl;

import java.util.Collection;

import javax.validation.constraints.NotNull;

/**
 * Interface describing a persistent queue.
 *
 * @param <T> is the class of the objects to be sent.
 */
public interface PersistentQueue<T> {

  long size();

  boolean isEmpty();

  /**
   * Queues one item; it may land on disk later.
   */
  boolean add(@NotNull T item);

  boolean addAll(@NotNull Collection<T> items);

  void clear();

  T poll();

  /**
   * Removes and returns a batch of items; returns an empty collection when nothing is queued.
   */
  Collection<T> pollAll();

  T peek();

}
