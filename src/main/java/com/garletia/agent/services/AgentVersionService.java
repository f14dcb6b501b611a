/*
 * Reports the agent's specification and implementation versions as strings.
 */
package com.garletia.agent.services;

public interface AgentVersionService {

  String getSpecificationVersion();

  String getImplementationVersion();
}
