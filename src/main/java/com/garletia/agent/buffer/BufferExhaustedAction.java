package com.garletia.agent.buffer;

/**
 * What a buffer does when it reaches its maximum capacity: flush at once, or refuse the message.
 */
public enum BufferExhaustedAction {
  FLUSH, FAIL
}
