package com.garletia.agent.domain.action;

import java.io.Serializable;

/**
 * The status of an action that the server took, sent to the platform by the action status
 * handler.
 */
public class ServerAction implements Serializable {

  private static final long serialVersionUID = 1L;
}
