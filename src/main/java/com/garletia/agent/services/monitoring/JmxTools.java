package com.garletia.agent.services.monitoring;

import javax.management.openmbean.CompositeData;

/**
 * Reads numeric items of the composite values that JMX attributes return.
 */
public class JmxTools {

  private JmxTools() {
  }

  public static long getLongAttr(CompositeData compositeData, String key) {
    return getNumberAttr(compositeData, key).longValue();
  }

  public static Number getNumberAttr(CompositeData compositeData, String key) {
    return (Number) compositeData.get(key);
  }
}
