package com.garletia.agent.services.monitoring.loaders;

import com.garletia.agent.domain.monitoring.JvmMemoryArgumentsReader;
import com.netflix.servo.monitor.BasicGauge;
import com.netflix.servo.monitor.Monitor;
import com.netflix.servo.monitor.MonitorConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of MonitorLoader that publishes the JVM memory arguments (Xmx, Xms) as gauges.
 */
public class JvmArgumentsMonitorLoader implements MonitorLoader {

    private static final Logger LOGGER = LogManager.getLogger(JvmArgumentsMonitorLoader.class);

    /**
     * Always returns exactly two gauges, Xmx first and then Xms.
     */
    @Override
    public List<Monitor<?>> load() {
        LOGGER.debug("Loading JVM Arguments monitors...");
        List<Monitor<?>> monitors = new ArrayList<>();
        monitors.add(createXmxMonitor());
        monitors.add(createXmsMonitor());
        LOGGER.debug("Loaded {} JVM Arguments monitors: Xmx, Xms", monitors.size());
        return monitors;
    }

    /**
     * Creates a gauge that reports the value of the Xmx JVM argument.
     */
    private BasicGauge<Number> createXmxMonitor() {
        LOGGER.debug("Creating Xmx monitor");
        // The gauge name is the metric name a publisher reports for this value.
        return new BasicGauge<Number>(MonitorConfig.builder("jvm.arguments.xmx").build(),
                new JvmArgumentGaugeAction("Xmx", () -> JvmMemoryArgumentsReader.getXmxValue()));
    }

    /**
     * Creates a gauge that reports the value of the Xms JVM argument.
     */
    private BasicGauge<Number> createXmsMonitor() {
        LOGGER.debug("Creating Xms monitor");
        return new BasicGauge<>(MonitorConfig.builder("jvm.arguments.xms").build(),
                new JvmArgumentGaugeAction("Xms",() -> JvmMemoryArgumentsReader.getXmsValue()));
    }

    /**
     * Implementation of {@link Callable} for a {@link BasicGauge} that calls
     * the provided callback, returning -1 if it fails.
     */
    private static class JvmArgumentGaugeAction implements Callable<Number> {
        private final String argumentName;
        private final Callable<Number> valueProvider;

        public JvmArgumentGaugeAction(String argumentName, Callable<Number> valueProvider) {
            this.argumentName = argumentName;
            this.valueProvider = valueProvider;
        }

        @Override
        public Number call() throws Exception {
          // Reading happens on each poll, not at load time. A failure is logged and reported as -1
          // so the gauge still yields a number.
          try {
            Number value = valueProvider.call();
            LOGGER.debug("JVM Argument '{}' value: {}", argumentName, value);
            return value;
          } catch (Exception e) {
            LOGGER.error("Error reading JVM argument '{}': {}", argumentName, e.getMessage(), e);
            return -1L;
          }
        }
    }

}
