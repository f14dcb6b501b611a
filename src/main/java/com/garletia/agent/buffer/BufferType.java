package com.garletia.agent.buffer;

/**
 * Where a buffer keeps its messages.
 */
public enum BufferType {
  MEMORY, DISK
}
