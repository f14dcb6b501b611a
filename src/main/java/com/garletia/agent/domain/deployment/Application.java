/*
 * Holds an application's reported state. The two shorter constructors delegate to the
 * five-argument one and pass null for each part they lack.
 */
package com.garletia.agent.domain.deployment;

import com.garletia.agent.domain.flows.Flow;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * An application of the runtime as the agent reports it.
 */
public class Application implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
  private String domain;
  private ArtifactState state;
  /**
   * Stored as given, not copied, so later changes by the list's owner show through; serialising
   * requires the list and its flows to be serializable.
   */
  private List<Flow> flows;
  private Date lastDateStarted;

  public Application(String name, ArtifactState state) {
    // Domain, flows and start date are null in this form.
    this(name, null, state, null, null);
  }

  public Application(String name, ArtifactState state, List<Flow> flows, Date lastDateStarted) {
    // Only the domain is null in this form.
    this(name, null, state, flows, lastDateStarted);
  }

  public Application(String name, String domain, ArtifactState state, List<Flow> flows, Date lastDateStarted) {
    this.name = name;
    this.domain = domain;
    this.state = state;
    this.flows = flows;
    this.lastDateStarted = lastDateStarted;
  }

  public String getName() {
    return name;
  }

  public String getDomain() {
    return domain;
  }

  public ArtifactState getState() {
    return state;
  }

  public List<Flow> getFlows() {
    return flows;
  }

  public Date getLastDateStarted() {
    return lastDateStarted;
  }
}
