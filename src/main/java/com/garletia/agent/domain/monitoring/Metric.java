package com.garletia.agent.domain.monitoring;

import java.io.Serializable;

/**
 * One sampled value: when it was taken (epoch milliseconds), its name and the value.
 */
public class Metric implements Serializable {

  private static final long serialVersionUID = 1L;

  private long time;
  private String name;
  private Number value;

  public Metric(long time, String name, Number value) {
    this.time = time;
    this.name = name;
    this.value = value;
  }

  public long getTime() {
    return time;
  }

  public String getName() {
    return name;
  }

  public Number getValue() {
    return value;
  }

  @Override
  public String toString() {
    return name + "=" + value + "@" + time;
  }
}
