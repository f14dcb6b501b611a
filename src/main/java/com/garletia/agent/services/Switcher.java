package com.garletia.agent.services;

import com.garletia.agent.exception.AgentEnableOperationException;

/**
 * An agent component that can be switched on and off (services and handlers).
 */
public interface Switcher {

  boolean isEnabled();

  void enable(boolean state) throws AgentEnableOperationException;
}
