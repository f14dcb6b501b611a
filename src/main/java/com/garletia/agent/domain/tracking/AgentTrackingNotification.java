package com.garletia.agent.domain.tracking;

import java.io.Serializable;

/**
 * A tracking event of an application, sent to the platform by the tracking handler.
 */
public class AgentTrackingNotification implements Serializable {

  private static final long serialVersionUID = 1L;
}
