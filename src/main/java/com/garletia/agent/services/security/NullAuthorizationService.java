package com.garletia.agent.services.security;

import com.garletia.agent.dispatch.AgentHttpResponse;

/**
 * Used when no handshake is configured: the communication is always authorized, and no reply ever
 * authorizes it anew.
 */
public class NullAuthorizationService implements AuthorizationService {

  @Override
  public void authorizeCommunication() {}

  @Override
  public boolean authorize(AgentHttpResponse response) {
    return false;
  }

  @Override
  public boolean isCommunicationAuthorized() {
    return true;
  }

  @Override
  public void unAuthorizeCommunication() {}
}
