package com.garletia.agent.domain.cluster;

import java.io.Serializable;

/**
 * Tells the internal handlers that the primary node of the cluster changed.
 */
public class PrimaryNodeNotification implements Serializable {

  private static final long serialVersionUID = 1L;
}
