// Stands in for BigQueue's com.leansoft.bigqueue.BigQueueImpl (no registry here serves it): the
// members the disk buffer calls, handed on to Tape's file-backed QueueFile.
package com.leansoft.bigqueue;

import com.squareup.tape2.QueueFile;

import java.io.File;
import java.io.IOException;

/**
 * A persistent FIFO of byte arrays kept in the file queueDir/queueName (queueDir may be null: the
 * working directory). Tape reuses the space of removed items itself, so gc() has nothing to do.
 */
public class BigQueueImpl {

  private final QueueFile queueFile;

  public BigQueueImpl(String queueDir, String queueName) throws IOException {
    queueFile = new QueueFile.Builder(new File(queueDir, queueName)).build();
  }

  public synchronized long size() {
    return queueFile.size();
  }

  public synchronized boolean isEmpty() {
    return queueFile.isEmpty();
  }

  public synchronized void enqueue(byte[] data) throws IOException {
    queueFile.add(data);
  }

  /**
   * Removes and returns the eldest item, or null when the queue is empty.
   */
  public synchronized byte[] dequeue() throws IOException {
    byte[] data = queueFile.peek();
    if (data != null) {
      queueFile.remove();
    }
    return data;
  }

  public synchronized byte[] peek() throws IOException {
    return queueFile.peek();
  }

  public synchronized void removeAll() throws IOException {
    queueFile.clear();
  }

  public void gc() {
  }
}
