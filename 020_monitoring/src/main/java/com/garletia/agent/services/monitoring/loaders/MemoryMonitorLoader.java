/*
 * Publishes JVM memory pool usage as Servo gauges read from the platform MBean server. load
 * queries every java.lang MemoryPool bean and, for each pool, builds up to four gauges for the
 * used, max, init and committed figures of its Usage attribute. The gauges are grouped in a
 * composite monitor named after the bean's canonical name. A gauge is built only if Usage can be
 * read at load time, and later read failures are logged at debug and report 0.
 */
package com.garletia.agent.services.monitoring.loaders;

import com.garletia.agent.services.monitoring.JmxTools;
import com.netflix.servo.monitor.BasicCompositeMonitor;
import com.netflix.servo.monitor.BasicGauge;
import com.netflix.servo.monitor.Monitor;
import com.netflix.servo.monitor.MonitorConfig;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeDataSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MemoryMonitorLoader implements MonitorLoader {

  private static final Logger LOGGER = LogManager.getLogger(MemoryMonitorLoader.class);

  private MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();


  @Override
  public List<Monitor<?>> load() {
    List<Monitor<?>> gaugeMonitors = new ArrayList<Monitor<?>>();
    try {
      Set<ObjectInstance> objectInstances =
          platformMBeanServer.queryMBeans(ObjectName.getInstance("java.lang:type=MemoryPool,*"), null);
      for (ObjectInstance oi : objectInstances) {
        String name = oi.getObjectName().getKeyProperty("name");
        ArrayList<Monitor<?>> monitors = createMonitors(oi, name);
        // Pools for which none of the four gauges could be built are left out entirely.
        if (!monitors.isEmpty()) {
          BasicCompositeMonitor basicCompositeMonitor =
              new BasicCompositeMonitor(MonitorConfig.builder(oi.getObjectName().getCanonicalName()).build(), monitors);
          gaugeMonitors.add(basicCompositeMonitor);
        }
      }
    } catch (MalformedObjectNameException e) {
      LOGGER.error("Could not load Memory property from the JMX bean server, publishing of memory monitoring is not going to be possible");
    }
    return gaugeMonitors;
  }

  private ArrayList<Monitor<?>> createMonitors(ObjectInstance oi, String name) {
    ArrayList<Monitor<?>> monitors = new ArrayList<Monitor<?>>();
    // addIgnoreNull drops gauges whose action could not be built, so the list holds only readable
    // figures.
    CollectionUtils.addIgnoreNull(monitors, createMonitor(oi, name + ":Used Memory", "used"));
    CollectionUtils.addIgnoreNull(monitors, createMonitor(oi, name + ":Max Memory", "max"));
    CollectionUtils.addIgnoreNull(monitors, createMonitor(oi, name + ":Init Memory", "init"));
    CollectionUtils.addIgnoreNull(monitors, createMonitor(oi, name + ":Committed Memory", "committed"));
    return monitors;
  }

  private BasicGauge<Long> createMonitor(ObjectInstance oi, String message, String attribute) {
    MemoryPoolGaugeAction action = createMemoryGaugeAction(oi, attribute);
    // No action means Usage was not readable at load time, so no gauge is made for this figure.
    if (action == null) {
      return null;
    }
    return new BasicGauge<Long>(MonitorConfig.builder(message).build(), action);
  }

  private MemoryPoolGaugeAction createMemoryGaugeAction(ObjectInstance oi, String attribute) {
    try {
      // The constructor reads Usage once; if that throws, the failure is logged at debug and null
      // is returned.
      return new MemoryPoolGaugeAction(platformMBeanServer, oi.getObjectName(), attribute);
    } catch (Exception e) {
      LOGGER.debug("Could not load JMX Memory property " + attribute +
          " that attribute is not going to be published by the monitoring service");
    }
    return null;
  }

  /**
   * Callable behind each memory gauge, holding the pool's name and which figure to pick from its
   * Usage composite.
   */
  private class MemoryPoolGaugeAction implements Callable<Long> {

    private ObjectName name;
    private String attribute;
    private MBeanServer platformMBeanServer;

    private MemoryPoolGaugeAction(MBeanServer platformMBeanServer, ObjectName name, String attribute) throws Exception {
      this.platformMBeanServer = platformMBeanServer;
      this.name = name;
      this.attribute = attribute;
      // This read is the availability check: it makes construction fail for pools whose Usage
      // cannot be read.
      loadProperty();
    }

    @Override
    public Long call() throws Exception {
      try {
        CompositeDataSupport cd = loadProperty();
        return JmxTools.getLongAttr(cd, attribute);
      } catch (Exception e) {
        LOGGER.debug("Could not load JMX Memory property " + name +
            " that attribute is not going to be published by the monitoring service");
      }
      // Read failures report 0 rather than null or an exception.
      return new Long(0);
    }

    private CompositeDataSupport loadProperty()
        throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
      // Usage is read fresh on every poll, and call then picks the requested figure from this
      // composite.
      return (CompositeDataSupport) platformMBeanServer.getAttribute(name, "Usage");
    }
  }

}
