package com.garletia.agent.handlers.internal.buffer;

import com.garletia.agent.buffer.BufferConfiguration;
import com.garletia.agent.buffer.BufferExhaustedAction;

/**
 * Default {@link BufferConfiguration} implementation to be used when injecting a fail after X retry buffer.
 */
public class FailWhenExhaustedBufferConfigurationFactory extends BaseBufferConfigurationFactory {

  /**
   * When exhausted the buffer fails.
   */
  @Override
  protected void doConfigure(BufferConfiguration bufferConfiguration) {
    bufferConfiguration.setWhenExhausted(BufferExhaustedAction.FAIL);
  }
}
