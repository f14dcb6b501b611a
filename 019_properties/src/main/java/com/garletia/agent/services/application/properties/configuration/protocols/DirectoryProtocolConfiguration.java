/*
 * Holds the switch and base path for loading properties from a directory, both marked
 * @Configurable. The setters store raw values, and only the getter swaps in the default path.
 */
package com.garletia.agent.services.application.properties.configuration.protocols;

import com.garletia.agent.configuration.Configurable;

import org.apache.commons.lang3.StringUtils;

public class DirectoryProtocolConfiguration {

  private static final String DEFAULT_BASE_DIRECTORY = "/etc/mule/properties";

  @Configurable("false")
  private boolean enabled;

  @Configurable
  private String baseDirectory;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getBaseDirectory() {
    // A null, empty or whitespace-only value, such as "  ", returns the default path, so this
    // getter never returns a blank directory.
    return StringUtils.isBlank(baseDirectory) ? DEFAULT_BASE_DIRECTORY : baseDirectory;
  }

  public void setBaseDirectory(String baseDirectory) {
    this.baseDirectory = baseDirectory;
  }
}
