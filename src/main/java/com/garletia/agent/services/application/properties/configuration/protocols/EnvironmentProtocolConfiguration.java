package com.garletia.agent.services.application.properties.configuration.protocols;

import com.garletia.agent.configuration.Configurable;

/**
 * Configuration of the environment protocol (${NAME} values) for application properties.
 */
public class EnvironmentProtocolConfiguration {

  @Configurable
  private boolean enabled;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
