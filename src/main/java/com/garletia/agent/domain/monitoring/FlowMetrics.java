/*
 * Holds the name of one flow and its sampled metrics; ApplicationMetrics keeps these in a map
 * keyed by flow name, and the list reference is stored and returned unchanged.
 */
package com.garletia.agent.domain.monitoring;

import java.io.Serializable;
import java.util.List;

/**
 * The metrics of one flow of an application.
 */
public class FlowMetrics implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
  private List<Metric> metrics;

  public FlowMetrics(String name, List<Metric> metrics) {
    this.name = name;
    this.metrics = metrics;
  }

  public String getName() {
    return name;
  }

  public List<Metric> getMetrics() {
    return metrics;
  }
}
