package com.garletia.agent.domain.monitoring;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The metrics of one application, with those of its flows keyed by flow name.
 */
public class ApplicationMetrics implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
  private List<Metric> metrics;
  private Map<String, FlowMetrics> flows;

  public ApplicationMetrics(String name, List<Metric> metrics, Map<String, FlowMetrics> flows) {
    this.name = name;
    this.metrics = metrics;
    this.flows = flows;
  }

  public String getName() {
    return name;
  }

  public List<Metric> getMetrics() {
    return metrics;
  }

  public Map<String, FlowMetrics> getFlows() {
    return flows;
  }
}
