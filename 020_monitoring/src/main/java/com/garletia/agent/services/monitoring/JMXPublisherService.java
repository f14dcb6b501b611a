/*
 * Publishes JMX-derived metrics through Servo. Monitors for memory, configured beans and JVM
 * arguments are registered in Servo's default registry. A poller sends their values, with counters
 * converted to rates, to an observer that forwards them to the metric handlers. The calls must
 * come in order: loadMonitors after configuration, initialise to collect monitors, doStart to
 * register them and schedule polling, and doStop to stop the scheduler and unregister them. Adding
 * or removing tracked beans at run time updates the bean array, the monitor list and the registry
 * together.
 */
package com.garletia.agent.services.monitoring;

import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.PostConfigure;
import com.garletia.agent.configuration.Type;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.domain.monitoring.SupportedJMXBean;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.ConfigurableAgentService;
import com.garletia.agent.services.DateService;
import com.garletia.agent.services.MonitoringService;
import com.garletia.agent.services.monitoring.loaders.ConfigurationBasedBeansLoader;
import com.garletia.agent.services.monitoring.loaders.JvmArgumentsMonitorLoader;
import com.garletia.agent.services.monitoring.loaders.MemoryMonitorLoader;
import com.garletia.agent.services.monitoring.loaders.MonitorLoader;
import com.netflix.servo.DefaultMonitorRegistry;
import com.netflix.servo.MonitorRegistry;
import com.netflix.servo.monitor.Monitor;
import com.netflix.servo.publish.BasicMetricFilter;
import com.netflix.servo.publish.CounterToRateMetricTransform;
import com.netflix.servo.publish.MetricObserver;
import com.netflix.servo.publish.MonitorRegistryMetricPoller;
import com.netflix.servo.publish.PollRunnable;
import com.netflix.servo.publish.PollScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang3.ArrayUtils;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;

@Named("mule.agent.jmx.publisher.service")
@Singleton
public class JMXPublisherService extends ConfigurableAgentService implements MonitoringService, Initialisable {

  @Inject
  private DateService dateService;

  @Configurable(type = Type.DYNAMIC, value = "60",
      description = "Frequency used to publish information, by default 60 Seconds")
  private Integer frequency;

  @Configurable(type = Type.DYNAMIC, value = "SECONDS",
      description = "Time unit for the frequency, by default Seconds")
  private TimeUnit frequencyTimeUnit;

  /**
   * The method attribute names defaultBeans, which builds one JMXBean for each SupportedJMXBean
   * constant.
   */
  @Configurable(type = Type.DYNAMIC, method = "defaultBeans", value = "[]",
      description = "JMX bean that need to be tracked, empty by default")
  private JMXBean[] beans;

  @Inject
  private Set<InternalMessageHandler<ArrayList<Metric>>> metricHandlers;

  /**
   * Keeps the constants' declaration order: three constants give an array of length three, with
   * index i matching constant i.
   */
  public JMXBean[] defaultBeans() {
    SupportedJMXBean[] supportedBeans = SupportedJMXBean.values();
    JMXBean[] beans = new JMXBean[supportedBeans.length];
    for (int i = 0; i < supportedBeans.length; i++) {
      beans[i] = supportedBeans[i].getJMXBean();
    }
    return beans;
  }

  /**
   * Holds every monitor this service registers. doStop unregisters exactly these, so additions and
   * removals must keep the list current.
   */
  private List<Monitor<?>> gaugeMonitors = new ArrayList<>();
  /**
   * This is Servo's process-wide registry. The MonitorRegistryMetricPoller created in doStart
   * reads from it, so monitors registered there by other code are polled as well.
   */
  private MonitorRegistry monitorRegistry = DefaultMonitorRegistry.getInstance();
  private PollScheduler scheduler;
  private List<MonitorLoader> monitorLoaders;

  /**
   * Creates the monitor loaders
   */
  @PostConfigure
  public void loadMonitors() {
    // Reads beans, so it must run after configuration has set that field. The bean loader captures
    // the array as it is at this moment.
    monitorLoaders = new ArrayList<>();
    monitorLoaders.add(new MemoryMonitorLoader());
    monitorLoaders.add(new ConfigurationBasedBeansLoader(beans));
    monitorLoaders.add(new JvmArgumentsMonitorLoader());
  }

  /**
   * Loads the monitors from all the loaders and gets the poll scheduler
   */
  @Override
  public void initialise() throws InitialisationException {
    // Requires loadMonitors to have run first, since monitorLoaders is null until then.
    for (MonitorLoader monitorLoader : monitorLoaders) {
      List<Monitor<?>> monitors = monitorLoader.load();
      gaugeMonitors.addAll(monitors);
    }
    // PollScheduler is a shared singleton that may already have been started elsewhere, which is
    // why doStart checks isStarted.
    scheduler = PollScheduler.getInstance();
  }

  /**
   * Registers the monitors and schedules the poller that publishes them as rates at the configured frequency
   */
  @Override
  public void doStart() throws MuleException {
    for (Monitor<?> monitor : gaugeMonitors) {
      monitorRegistry.register(monitor);
    }
    if (!scheduler.isStarted()) {
      // Starts the scheduler that creates a thread pool for pollers.
      scheduler.start();
    }
    // Counter metrics are turned into rates before the observer receives them. The frequency and
    // unit are passed to the transform along with the observer.
    MetricObserver transform = new CounterToRateMetricTransform(
                                                                new MonitoringPublisherObserver(dateService, metricHandlers),
                                                                frequency, frequencyTimeUnit);
    // The MATCH_ALL filter lets every metric from the registry poll through to the transform.
    PollRunnable task = new PollRunnable(new MonitorRegistryMetricPoller(), BasicMetricFilter.MATCH_ALL, transform);
    // Each call to doStart adds one more poller at the configured frequency.
    scheduler.addPoller(task, frequency, frequencyTimeUnit);
  }

  @Override
  public void doStop() throws MuleException {
    if (scheduler.isStarted()) {
      // Because the scheduler is a shared singleton, stopping it affects every poller it runs, not
      // only this service's poller.
      scheduler.stop();
    }
    for (Monitor<?> monitor : gaugeMonitors) {
      DefaultMonitorRegistry.getInstance().unregister(monitor);
    }
  }

  @Override
  public List<InternalMessageHandler> getInternalHandlers() {
    return new ArrayList<>(metricHandlers);
  }

  public JMXBean[] getTrackedBeans() {
    // Returns the field's own array, so callers see the same reference that add and remove later
    // replace.
    return this.beans;
  }

  @Override
  public void addTrackedBeans(JMXBean[] newBeans) throws IllegalArgumentException {
    // The monitors are loaded before the duplicate check. If any new bean is already tracked, the
    // method throws before beans, gaugeMonitors or the registry change. For example, adding [A, B]
    // while A is tracked also leaves B untracked.
    MonitorLoader monitorLoader = new ConfigurationBasedBeansLoader(newBeans);
    List<Monitor<?>> newMonitors = monitorLoader.load();
    for (int i = 0; i < newBeans.length; i++) {
      if (ArrayUtils.contains(beans, newBeans[i])) {
        throw new IllegalArgumentException("Bean is already registered.");
      }
    }
    // ArrayUtils.addAll returns a new array with newBeans appended after the current beans.
    this.beans = ArrayUtils.addAll(this.beans, newBeans);
    this.gaugeMonitors.addAll(newMonitors);
    for (Monitor<?> monitor : newMonitors) {
      this.monitorRegistry.register(monitor);
    }
  }

  @Override
  public void removeTrackedBeans(JMXBean[] beansToRemove) throws NoSuchElementException {
    MonitorLoader monitorLoader = new ConfigurationBasedBeansLoader(beansToRemove);
    // The monitors are rebuilt from the beans to remove. removeAll then matches them against
    // gaugeMonitors by equals.
    List<Monitor<?>> monitorsToRemove = monitorLoader.load();
    for (int i = 0; i < beansToRemove.length; i++) {
      // Every bean is checked before any is removed, so a single unknown bean makes the whole call
      // throw without changes.
      if (!ArrayUtils.contains(beans, beansToRemove[i])) {
        throw new NoSuchElementException("Bean is not registered.");
      }
    }
    for (int i = 0; i < beansToRemove.length; i++) {
      // removeElement drops only the first equal element and returns a new array. For example,
      // removing [A, C] from [A, B, C] gives [B, C] and then [B].
      this.beans = ArrayUtils.removeElement(this.beans, beansToRemove[i]);
    }

    this.gaugeMonitors.removeAll(monitorsToRemove);
    for (Monitor<?> monitor : monitorsToRemove) {
      this.monitorRegistry.unregister(monitor);
    }
  }

}
