package com.garletia.agent.configuration;

/**
 * Whether a configurable value is read once (STATIC) or may be changed while the agent runs
 * (DYNAMIC).
 */
public enum Type {
  STATIC, DYNAMIC
}
