package com.garletia.agent.handlers.internal.buffer;

import com.garletia.agent.buffer.BufferConfiguration;
import com.garletia.agent.buffer.BufferExhaustedAction;

/**
 * Default {@link BufferConfiguration} implementation to be used when injecting a non fail after X retry buffer.
 */
public class DiscardingMessageBufferConfigurationFactory extends BaseBufferConfigurationFactory {

  /**
   * When exhausted the buffer flushes, and a failed flush drops its messages.
   */
  @Override
  protected void doConfigure(BufferConfiguration bufferConfiguration) {
    bufferConfiguration.setWhenExhausted(BufferExhaustedAction.FLUSH);
    bufferConfiguration.setDiscardMessagesOnFlushFailure(true);
  }
}
