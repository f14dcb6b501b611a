/*
 * Adapts the buffer interface to a BigQueuePersistentQueue whose directory and name come from the
 * configured file path, or from a random name when no path is set. push goes through the queue's
 * in-memory ring, pushAll goes straight to disk, and get takes at most the queue's flushing limit
 * of items per call. removeFile deletes the file and drops the queue.
 */
package com.garletia.agent.handlers.internal.buffer.impl;

import com.garletia.agent.buffer.Buffer;
import com.garletia.agent.buffer.BufferConfiguration;
import com.garletia.agent.buffer.exception.BufferException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This implementation of the {@link Buffer} interface saves messages into a file-based persistent queue and provides methods to clean/get/push
 * on this queue.
 *
 * @param <T> Any serializable message.
 */
public class DiskBuffer<T extends Serializable> implements Buffer<T> {

  private static final Logger LOGGER = LogManager.getLogger(DiskBuffer.class);

  /**
   * Chosen once when the class loads, so every DiskBuffer built without a file path in that class
   * loader gets this same name.
   */
  private static final String DEFAULT_FILE_NAME = "buffer-" + UUID.randomUUID();

  private BigQueuePersistentQueue<T> queue;
  private File bufferFile;
  @SuppressWarnings("unused")
  private BufferConfiguration bufferConfiguration;

  public DiskBuffer(BufferConfiguration bufferConfiguration) throws BufferException {
    this.bufferConfiguration = bufferConfiguration;

    if (queue == null || bufferFile == null) {
      if (bufferConfiguration.getFilePath() != null) {
        bufferFile = new File(bufferConfiguration.getFilePath());
        if (bufferFile.getParent() != null) {
          // Creates any missing parent directories so the queue can open its files under them.
          bufferFile.getParentFile().mkdirs();
        }
      } else {
        bufferFile = new File(DEFAULT_FILE_NAME);
      }

      try {
        queue = new BigQueuePersistentQueue<>(bufferFile.getName(), bufferFile.getParent());
      } catch (IOException ioException) {
        LOGGER.error("There was an error while creating the disk buffering queue:", ioException);
        // The IOException is rethrown as a BufferException, the checked type the constructor
        // declares.
        throw new BufferException("There was an error while creating the disk buffering queue.", ioException);
      }
    }
  }

  @Override
  public void clean() {
    getFileObjectQueue().clear();
  }

  @Override
  public void push(T t) {
    getFileObjectQueue().add(t);
  }

  @Override
  public void pushAll(Collection<T> messages) {
    getFileObjectQueue().addAll(messages);
  }

  @Override
  public Collection<T> get() {
    return getFileObjectQueue().pollAll();
  }

  @Override
  public long getSize() {
    return getFileObjectQueue().size();
  }

  public void removeFile() throws BufferException {
    if (bufferFile != null && !bufferFile.delete()) {
      throw new BufferException(String.format("Buffer file %s could not be deleted", bufferFile.getAbsolutePath()));
    }

    // Cleared only after a successful delete or when no file was set; a failed delete throws and
    // leaves both fields in place.
    bufferFile = null;
    queue = null;
  }

  private PersistentQueue<T> getFileObjectQueue() {
    return queue;
  }
}
