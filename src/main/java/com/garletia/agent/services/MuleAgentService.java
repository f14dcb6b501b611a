package com.garletia.agent.services;

import com.garletia.agent.handlers.InternalMessageHandler;

import java.util.List;

/**
 * The agent's services. Their lifecycle comes from the runtime's Initialisable,
 * Startable, Stoppable and Disposable, run by the AgentServiceLifecycleManager.
 */
public interface MuleAgentService extends Switcher {

  /**
   * The internal handlers injected into this service, which it sends its notifications to.
   */
  List<InternalMessageHandler> getInternalHandlers();
}
