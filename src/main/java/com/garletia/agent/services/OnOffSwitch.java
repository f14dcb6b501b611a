package com.garletia.agent.services;

/**
 * Holds a component's enabled state. The null switch only records the state and runs no action on a change.
 */
public class OnOffSwitch {

  private volatile boolean enabled;

  protected OnOffSwitch(boolean enabled) {
    this.enabled = enabled;
  }

  public static OnOffSwitch newNullSwitch(boolean enabled) {
    return new OnOffSwitch(enabled);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void switchTo(boolean state) {
    this.enabled = state;
  }
}
