/*
 * Lists the default JVM attributes to sample, each as an MBean name pattern, an attribute and a
 * label; each constant builds its JMXBean once, in the constructor, and getJMXBean returns that
 * same instance.
 */
package com.garletia.agent.domain.monitoring;

import com.garletia.agent.services.monitoring.JMXBean;

/**
 * The JMX bean attributes that the JMX publisher tracks when no beans are configured.
 */
public enum SupportedJMXBean {

  /**
   * The attribute names the used field inside the HeapMemoryUsage composite value.
   */
  HEAP_MEMORY_USED("java.lang:type=Memory", "HeapMemoryUsage.used", "Heap Memory Used"),
  THREAD_COUNT("java.lang:type=Threading", "ThreadCount", "Thread Count"),
  LOADED_CLASS_COUNT("java.lang:type=ClassLoading", "LoadedClassCount", "Loaded Class Count"),
  PROCESS_CPU_LOAD("java.lang:type=OperatingSystem", "ProcessCpuLoad", "Process CPU Load");

  private final JMXBean jmxBean;

  SupportedJMXBean(String beanQueryPattern, String attribute, String monitorMessage) {
    this.jmxBean = new JMXBean(beanQueryPattern, attribute, monitorMessage);
  }

  public JMXBean getJMXBean() {
    return jmxBean;
  }
}
