package com.garletia.agent.services;

/**
 * Marker of the agent's services. Their lifecycle comes from the runtime's Initialisable,
 * Startable, Stoppable and Disposable, run by the AgentServiceLifecycleManager.
 */
public interface MuleAgentService {
}
