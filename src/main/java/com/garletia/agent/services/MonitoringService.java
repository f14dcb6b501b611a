package com.garletia.agent.services;

import com.garletia.agent.services.monitoring.JMXBean;

import java.util.NoSuchElementException;

/**
 * Publishes the JVM's metrics and those of the JMX beans it tracks.
 */
public interface MonitoringService extends MuleAgentService {

  JMXBean[] getTrackedBeans();

  void addTrackedBeans(JMXBean[] beans) throws IllegalArgumentException;

  void removeTrackedBeans(JMXBean[] beans) throws NoSuchElementException;
}
