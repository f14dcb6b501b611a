package com.garletia.agent.transport;

import com.google.common.base.Optional;
import com.garletia.agent.exception.AgentException;
import com.garletia.agent.exception.AgentInitializationException;
import com.garletia.agent.exception.AgentStartException;
import com.garletia.agent.exception.AgentStopException;

import java.io.IOException;

/**
 * A channel between the agent and the outside, driven by the AgentTransportManager.
 *
 * @param <Q> the requests it sends
 * @param <R> the responses it gives back
 */
public interface AgentTransport<Q, R> {

  boolean isEnabled();

  void initialise() throws AgentInitializationException;

  void start() throws AgentStartException;

  void stop() throws AgentStopException;

  void dispose();

  void enableIncomingRequests() throws AgentException;

  Optional<R> send(Q message) throws IOException, InsecureTransportException;
}
