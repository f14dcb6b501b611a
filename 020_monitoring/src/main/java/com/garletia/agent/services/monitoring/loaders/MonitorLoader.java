/*
 * Common contract for sources that build the list of Servo monitors to publish.
 */
package com.garletia.agent.services.monitoring.loaders;

import com.netflix.servo.monitor.Monitor;

import java.util.List;

public interface MonitorLoader {
  List<Monitor<?>> load();
}
