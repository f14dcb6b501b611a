package com.garletia.agent.services;

/**
 * Publishes the metrics of the deployed applications and their flows.
 */
public interface ApplicationMetricService extends MuleAgentService {
}
