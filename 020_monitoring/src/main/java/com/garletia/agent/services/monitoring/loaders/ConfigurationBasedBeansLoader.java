/*
 * Turns configured JMX bean descriptions into Servo gauges that read a numeric attribute from the
 * platform MBean server each time they are polled. load walks the beans, builds an ObjectName from
 * each query pattern and probes the attribute once. Beans with no pattern are skipped. Beans whose
 * pattern is malformed or whose attribute cannot be read at load time are logged at debug and left
 * out, so the other beans still load. An attribute may use dot-separated parts to reach an item
 * inside composite data.
 */
package com.garletia.agent.services.monitoring.loaders;

import com.garletia.agent.services.monitoring.JMXBean;
import com.garletia.agent.domain.monitoring.JMXBeanNotAvailableException;
import com.garletia.agent.services.monitoring.JmxTools;
import com.netflix.servo.monitor.BasicGauge;
import com.netflix.servo.monitor.Monitor;
import com.netflix.servo.monitor.MonitorConfig;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigurationBasedBeansLoader implements MonitorLoader {

  private static final Logger LOGGER = LogManager.getLogger(ConfigurationBasedBeansLoader.class);

  private MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
  private JMXBean[] beans;

  public ConfigurationBasedBeansLoader(final JMXBean[] beans) {
    // A null array is replaced with an empty one, so load then returns an empty list.
    this.beans = beans == null ? new JMXBean[] {} : beans;
  }

  @Override
  public List<Monitor<?>> load() {
    List<Monitor<?>> gaugeMonitors = new ArrayList<Monitor<?>>();
    for (JMXBean bean : beans) {
      String beanQueryPattern = bean.getBeanQueryPattern();
      try {
        if (beanQueryPattern != null) {
          // The gauge name joins the pattern and the monitor message with a colon, for example
          // pattern java.lang:type=Memory and message heap give java.lang:type=Memory:heap.
          BasicGauge<Number> monitor =
              createMonitor(ObjectName.getInstance(beanQueryPattern), beanQueryPattern + ":" + bean.getMonitorMessage(),
                            bean.getAttribute());
          gaugeMonitors.add(monitor);
        }
      } catch (MalformedObjectNameException | JMXBeanNotAvailableException e) {
        LOGGER.debug("Could not load property {}: {} from the JMX bean server, publishing of this attribute is not going to be possible",
                    beanQueryPattern, bean.getMonitorMessage(), e);
      }
    }
    return gaugeMonitors;
  }

  private BasicGauge<Number> createMonitor(ObjectName objectName, String message, String attribute) {
    return new BasicGauge<Number>(MonitorConfig.builder(message).build(), createJMXGaugeAction(objectName, attribute));
  }

  private ConfigurationBasedGaugeAction createJMXGaugeAction(ObjectName objectName, String attribute) {
    ConfigurationBasedGaugeAction configurationBasedGaugeAction =
        new ConfigurationBasedGaugeAction(platformMBeanServer, objectName, attribute);
    // The probe read means a gauge is created only for attributes that can be read now; the
    // exception is caught in load, which skips only this bean.
    if (!configurationBasedGaugeAction.isAvailable()) {
      throw new JMXBeanNotAvailableException("Could not load JMX property " + attribute +
          ", that attribute is not going to be published by the monitoring service");
    }
    return configurationBasedGaugeAction;
  }

  /**
   * Callable polled by each gauge; it holds the bean name and attribute path and reads them from
   * the given server on every call.
   */
  private class ConfigurationBasedGaugeAction implements Callable<Number> {

    private ObjectName name;
    private String attribute;
    private MBeanServer platformMBeanServer;

    private ConfigurationBasedGaugeAction(MBeanServer platformMBeanServer, ObjectName name, String attribute) {
      this.platformMBeanServer = platformMBeanServer;
      this.name = name;
      this.attribute = attribute;
    }

    @Override
    public Number call() throws Exception {
      try {
        return loadProperty();
      } catch (Exception e) {
        LOGGER.debug("Could not load JMX property " + name + ", that attribute is not going to be published by the monitoring service");
        // Read failures during polling are logged at debug and the gauge gets null instead of an
        // exception.
        return null;
      }
    }

    /**
     * Does one throwaway read and reports whether it succeeded, with no logging.
     */
    boolean isAvailable() {
      try {
        loadProperty();
        return true;
      } catch (Exception e) {
        return false;
      }
    }

    private Number loadProperty() throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
      String[] chainAttributes = attribute.split("\\.");
      int length = chainAttributes.length;
      CompositeData cd = null;
      // Each part except the last is fetched as a top-level attribute of the bean and overwrites
      // cd, so only the second-to-last part decides which composite is read. Example:
      // HeapMemoryUsage.used reads composite HeapMemoryUsage, then its used item.
      for (int i=0;i<length-1 ; i++) {
        cd = (CompositeData) platformMBeanServer.getAttribute(name, chainAttributes[i]);
      }
      // With no dot the loop does not run, cd stays null, and the whole attribute is read directly
      // as a Number.
      if(cd==null) {
        return (Number) platformMBeanServer.getAttribute(name, attribute);
      }
      return JmxTools.getNumberAttr(cd, chainAttributes[length-1]);
    }

    /**
     * Equality and hash use only the object name and attribute, not the server reference.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof ConfigurationBasedGaugeAction))
        return false;

      ConfigurationBasedGaugeAction that = (ConfigurationBasedGaugeAction)o;

      if (attribute != null ? !attribute.equals(that.attribute) : that.attribute != null)
        return false;
      if (name != null ? !name.equals(that.name) : that.name != null)
        return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = name != null ? name.hashCode() : 0;
      result = 31 * result + (attribute != null ? attribute.hashCode() : 0);
      return result;
    }
  }
}
