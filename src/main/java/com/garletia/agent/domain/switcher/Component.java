package com.garletia.agent.domain.switcher;

/**
 * An agent component (service or handler) with its enabled flag.
 */
public class Component {

  private String name;
  private boolean enabled;

  public Component(String name, boolean enabled) {
    this.name = name;
    this.enabled = enabled;
  }

  public String getName() {
    return name;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
