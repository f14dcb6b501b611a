/*
 * Holds the settings for resolving file-based property values: an on/off flag and an array of
 * permitted directories, both filled through the Configurable annotation.
 */
package com.garletia.agent.services.application.properties.configuration.protocols;

import com.garletia.agent.configuration.Configurable;

/**
 * Configuration of the file protocol for application properties.
 */
public class FileProtocolConfiguration {

  @Configurable
  private boolean enabled;

  /**
   * Defaults to an empty array, which FileProtocolHandler treats as allowing a file in any
   * directory.
   */
  @Configurable("[]")
  private String[] whitelistedDirectories;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String[] getWhitelistedDirectories() {
    return whitelistedDirectories;
  }

  public void setRoot(String[] whitelistedDirectories) {
    this.whitelistedDirectories = whitelistedDirectories;
  }

  @Override
  public String toString() {
    return "FileProtocolApplicationPropertiesConfiguration{"
        + "enabled='" + enabled + '\''
        + ", whitelistedDirectories=" + whitelistedDirectories +
        '}';
  }
}
