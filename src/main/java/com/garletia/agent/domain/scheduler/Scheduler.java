package com.garletia.agent.domain.scheduler;

/**
 * Base of the schedulers kept in the descriptor. In JSON, "type" holds the simple name of the
 * concrete class, which lives in this package.
 */
public abstract class Scheduler {

  private String type = getClass().getSimpleName();

  public String getType() {
    return type;
  }
}
