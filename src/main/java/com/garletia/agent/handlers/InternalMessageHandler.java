package com.garletia.agent.handlers;

import com.garletia.agent.exception.AgentEnableOperationException;

/**
 * Takes the notifications that the agent's services raise and hands them on to the transports.
 */
public interface InternalMessageHandler<T> {

  boolean handle(T message);

  boolean isEnabled();

  void enable(boolean state) throws AgentEnableOperationException;
}
