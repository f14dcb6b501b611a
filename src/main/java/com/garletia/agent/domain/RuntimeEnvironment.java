package com.garletia.agent.domain;

/**
 * Where the agent runs. The value is what the descriptor's "environment" key holds.
 */
public enum RuntimeEnvironment {
  ON_PREM("onprem"),
  RUNTIME_MANAGER("runtimemanager"),
  STANDALONE("standalone");

  private final String value;

  RuntimeEnvironment(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
