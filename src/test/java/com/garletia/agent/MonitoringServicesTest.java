/*
 * Each test writes a descriptor, loads the plug-in and starts its services behind the licence
 * check. The metric handlers of MetricHandlersModuleProvider POST each batch to
 * RecordingTransport, and the tests search its SENT list. awaitJmxBatch waits for the first
 * list-bodied request that holds a given metric name. orders finds the application metrics of
 * orders with a given message count. The tests cover JMX sampling and changes to the tracked
 * beans, a bean that does not exist, and message, error and response-time counts per application
 * and per flow. The services are stopped after each test.
 */
package com.garletia.agent;

import static com.garletia.agent.InternalHandlersTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.agent.TestModuleProvider.RecordingTransport;
import com.garletia.agent.domain.monitoring.ApplicationMetrics;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.services.monitoring.JMXBean;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.services.MonitoringService;
import com.garletia.mule.runtime.standin.Launcher;
import com.garletia.mule.runtime.standin.StandInRuntime;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.core.api.construct.FlowConstruct;
import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.runtime.core.api.management.stats.FlowConstructStatistics;

/**
 * The monitoring services as the plug-in's injector builds and starts them, publishing to the
 * metric handlers that a module jar would bind (MetricHandlersModuleProvider).
 */
class MonitoringServicesTest {

  @TempDir
  Path muleHome;

  private AgentPlugin plugin;

  @BeforeEach
  void clearTransport() {
    // SENT is static, so batches left by an earlier test are cleared.
    RecordingTransport.SENT.clear();
  }

  @AfterEach
  void stopServices() {
    if (plugin != null) {
      // Stopping the services keeps publishers from posting into SENT after the test.
      plugin.serviceLifecycleManager.stopServices();
    }
    System.clearProperty("mule.agent.configuration.folder");
  }

  private StandInRuntime start(String... descriptor) throws Exception {
    AgentPluginTest.prepareMuleHome(muleHome, String.join("\n", descriptor) + "\n");
    StandInRuntime runtime = Launcher.load(muleHome.toFile());
    // Kept so the services can be stopped after the test.
    plugin = AgentPluginTest.startBehindTheLicenseCheck(runtime);
    return runtime;
  }

  /** The names of the metrics in the first published batch that passes the test. */
  @SuppressWarnings("unchecked")
  private static List<String> awaitJmxBatch(String containing) throws InterruptedException {
    // A one-element array lets the lambda store the batch it finds, since captured locals must be
    // effectively final.
    Optional<List<String>>[] batch = new Optional[] {Optional.empty()};
    // Each poll rescans all of SENT; any request whose body is a List counts as a JMX batch, and
    // the first one holding the name is taken.
    await(() -> (batch[0] = RecordingTransport.SENT.stream().filter(request -> request.getBody() instanceof List)
        .map(request -> ((List<Metric>) request.getBody()).stream().map(Metric::getName).collect(Collectors.toList()))
        .filter(names -> names.contains(containing)).findFirst()).isPresent(), containing);
    // await returns only once the Optional is present; otherwise it fails first.
    return batch[0].get();
  }

  @Test
  void jmxPublisherSamplesMemoryPoolsBeansAndJvmArgumentsEveryPeriod() throws Exception {
    // One-second sampling of the thread count and of used heap, a nested attribute of
    // HeapMemoryUsage.
    start("services:",
          "  mule.agent.jmx.publisher.service:",
          "    frequency: 1",
          "    beans:",
          "      - {beanQueryPattern: 'java.lang:type=Threading', attribute: ThreadCount, monitorMessage: Threads}",
          "      - {beanQueryPattern: 'java.lang:type=Memory', attribute: HeapMemoryUsage.used, monitorMessage: Heap}",
          "internalHandlers:",
          "  test.jmx.metrics.handler:",
          "    enabled: true");

    List<String> names = awaitJmxBatch("java.lang:type=Threading:Threads");
    assertTrue(names.contains("java.lang:type=Memory:Heap"), names.toString());
    // Besides the configured beans, the batch must carry the JVM -Xmx and -Xms arguments and at
    // least one memory-pool metric.
    assertTrue(names.contains("jvm.arguments.xmx") && names.contains("jvm.arguments.xms"), names.toString());
    assertTrue(names.stream().anyMatch(name -> name.endsWith(":Used Memory")), names.toString());

    MonitoringService monitoring = plugin.injector.getInstance(MonitoringService.class);
    JMXBean threads = new JMXBean("java.lang:type=Threading", "ThreadCount", "Threads");
    JMXBean uptime = new JMXBean("java.lang:type=Runtime", "Uptime", "Uptime");
    // Threads is swapped for Uptime, which leaves Heap and Uptime tracked.
    monitoring.addTrackedBeans(new JMXBean[] {uptime});
    monitoring.removeTrackedBeans(new JMXBean[] {threads});
    // Cleared so that only batches sampled after the change are searched.
    RecordingTransport.SENT.clear();
    assertFalse(awaitJmxBatch("java.lang:type=Runtime:Uptime").contains("java.lang:type=Threading:Threads"));

    // Adding a bean already tracked, or removing one not tracked, throws; neither call changes the
    // two tracked beans.
    assertThrows(IllegalArgumentException.class, () -> monitoring.addTrackedBeans(new JMXBean[] {uptime}));
    assertThrows(NoSuchElementException.class, () -> monitoring.removeTrackedBeans(new JMXBean[] {threads}));
    assertEquals(2, monitoring.getTrackedBeans().length);
  }

  @Test
  void aJmxBeanThatDoesNotExistIsLeftOutAndTheRestIsPublished() throws Exception {
    start("services:",
          "  mule.agent.jmx.publisher.service:",
          "    frequency: 1",
          "    beans:",
          "      - {beanQueryPattern: 'com.example:type=Missing', attribute: Value, monitorMessage: Missing}",
          "      - {beanQueryPattern: 'java.lang:type=Threading', attribute: ThreadCount, monitorMessage: Threads}",
          "internalHandlers:",
          "  test.jmx.metrics.handler:",
          "    enabled: true");

    // The missing bean is left out of the batch, and the thread count is still published.
    assertFalse(awaitJmxBatch("java.lang:type=Threading:Threads").contains("com.example:type=Missing:Missing"));
  }

  @Test
  void applicationMetricsCountMessagesErrorsAndResponseTimePerApplicationAndFlow() throws Exception {
    // Application orders with flows main and audit, deployed when the deployment service starts.
    Files.createDirectories(muleHome.resolve("apps/orders"));
    Files.writeString(muleHome.resolve("apps/orders/orders.xml"),
                      "<mule><flow name=\"main\"/><flow name=\"audit\"/></mule>");
    StandInRuntime runtime = start(
        "services:",
        "  mule.agent.application.metrics.publisher.service:",
        "    pollingFrequency: 1",
        "internalHandlers:",
        "  test.application.metrics.handler:",
        "    enabled: true");
    runtime.getDeploymentService().start();

    Registry registry = runtime.getDeploymentService().findApplication("orders").getRegistry();
    AllStatistics statistics = registry.<AllStatistics>lookupByName("_muleStatistics").get();
    assertTrue(statistics.isEnabled());
    // Waits first for a poll showing zero messages, so the count found later comes only from the
    // events added below.
    await(() -> orders(0).isPresent(), "the first poll");
    // What the runtime counts for two events of flow main, one of them failing.
    FlowConstructStatistics main = registry.<FlowConstruct>lookupByName("main").get().getStatistics();
    // The same events go to flow main and to the application's own statistics.
    for (FlowConstructStatistics counters : Arrays.asList(main, statistics.getApplicationStatistics())) {
      counters.addEvent(10, false);
      // Two events of 10 and 30 ms, the second marked failed: message count 2, error count 1,
      // response time (10 + 30) / 2 = 20.
      counters.addEvent(30, true);
    }

    await(() -> orders(2).isPresent(), "a poll after the events");
    ApplicationMetrics orders = orders(2).get();
    Map<String, Long> expected = Map.of("messageCount", 2L, "errorCount", 1L, "responseTime", 20L);
    assertEquals(expected, values(orders.getMetrics()));
    assertEquals(expected, values(orders.getFlows().get("main").getMetrics()));
    // Flow audit received no events, so all its values are 0.
    assertEquals(Map.of("messageCount", 0L, "errorCount", 0L, "responseTime", 0L),
                 values(orders.getFlows().get("audit").getMetrics()));
  }

  /** The metrics of application orders in the first batch published with that message count. */
  private static Optional<ApplicationMetrics> orders(long messageCount) {
    return RecordingTransport.SENT.stream().map(request -> request.getBody())
        .filter(body -> body instanceof GroupedApplicationsMetrics)
        .flatMap(body -> ((GroupedApplicationsMetrics) body).getApplications().stream())
        .filter(application -> application.getName().equals("orders")
            && values(application.getMetrics()).get("messageCount") == messageCount).findFirst();
  }

  private static Map<String, Long> values(List<Metric> metrics) {
    // Values are cut to long; toMap throws IllegalStateException if two metrics share a name.
    return metrics.stream().collect(Collectors.toMap(Metric::getName, metric -> metric.getValue().longValue()));
  }
}
