package com.garletia.agent.domain.cluster;

import java.io.Serializable;

/**
 * Tells the internal handlers that the members of the cluster changed.
 */
public class ClusterMembershipChangeNotification implements Serializable {

  private static final long serialVersionUID = 1L;
}
