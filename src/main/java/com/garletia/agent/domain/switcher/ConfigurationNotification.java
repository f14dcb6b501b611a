/*
 * Carries a component's id, its enabled flag and its settings as a name-to-value map to the
 * internal handlers; the values are typed Object, so each receiver must cast them to what it
 * expects, and the map is stored as given.
 */
package com.garletia.agent.domain.switcher;

import java.io.Serializable;
import java.util.Map;

/**
 * Tells the internal handlers of a component's new configuration.
 */
public class ConfigurationNotification implements Serializable {

  private static final long serialVersionUID = 1L;

  private String componentId;
  private boolean enabled;
  private Map<String, Object> configuration;

  public ConfigurationNotification(String componentId, boolean enabled, Map<String, Object> configuration) {
    this.componentId = componentId;
    this.enabled = enabled;
    this.configuration = configuration;
  }

  public String getComponentId() {
    return componentId;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public Map<String, Object> getConfiguration() {
    return configuration;
  }
}
