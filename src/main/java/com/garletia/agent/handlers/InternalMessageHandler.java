package com.garletia.agent.handlers;

import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.services.Switcher;

/**
 * Takes the notifications that the agent's services raise and hands them on to the transports.
 */
public interface InternalMessageHandler<T> extends Switcher {

  boolean handle(T message);

  boolean isEnabled();

  void enable(boolean state) throws AgentEnableOperationException;
}
