package com.garletia.agent.services.security;

import com.garletia.agent.dispatch.AgentHttpResponse;

/**
 * Decides whether the agent may talk over its WebSocket session.
 */
public interface AuthorizationService {

  /**
   * Starts the authorization of the current session.
   */
  void authorizeCommunication();

  /**
   * Reads a reply of the other side; true when it has just authorized the communication.
   */
  boolean authorize(AgentHttpResponse response);

  boolean isCommunicationAuthorized();

  void unAuthorizeCommunication();
}
