package com.garletia.agent.handlers.internal.buffer;

import com.garletia.agent.buffer.BufferConfiguration;
import com.garletia.agent.buffer.BufferExhaustedAction;

/**
 * Default {@link BufferConfiguration} implementation to be used when injecting a unlimited messages buffer.
 */
public class UnlimitedMessagesBufferConfigurationFactory extends BaseBufferConfigurationFactory {

  /**
   * When exhausted the buffer flushes, and a failed flush keeps its messages.
   */
  @Override
  protected void doConfigure(BufferConfiguration bufferConfiguration) {
    bufferConfiguration.setWhenExhausted(BufferExhaustedAction.FLUSH);
    bufferConfiguration.setDiscardMessagesOnFlushFailure(false);
  }
}
