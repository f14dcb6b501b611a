package com.garletia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.garletia.agent.TestModuleProvider.RecordingTransport;
import com.garletia.agent.buffer.exception.BufferException;
import com.garletia.agent.domain.action.ServerAction;
import com.garletia.agent.domain.cluster.ClusterMembershipChangeNotification;
import com.garletia.agent.domain.cluster.PrimaryNodeNotification;
import com.garletia.agent.domain.deployment.Domain;
import com.garletia.agent.domain.deployment.DomainMuleDeploymentNotification;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.domain.scheduler.SchedulerNotification;
import com.garletia.agent.domain.tracking.AgentTrackingNotification;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.ApplicationService;
import com.garletia.mule.runtime.standin.Launcher;
import com.garletia.mule.runtime.standin.StandInRuntime;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The internal handlers as the plug-in's injector builds them, sending to the recording transport.
 */
class InternalHandlersTest {

  @TempDir
  Path muleHome;

  /**
   * SENT and FAILURES are static, so without this reset the requests or failures left by an
   * earlier test would be seen here.
   */
  @BeforeEach
  void clearTransport() {
    RecordingTransport.SENT.clear();
    RecordingTransport.FAILURES.set(0);
  }

  @AfterEach
  void clearProperties() {
    System.clearProperty("mule.base");
    System.clearProperty("mule.agent.configuration.folder");
  }

  /** The internal handlers by name, of a plug-in whose descriptor is the given text. */
  @SuppressWarnings("rawtypes")
  private Map<String, InternalMessageHandler> handlers(String... descriptor) throws Exception {
    // The descriptor lines are joined with newlines, and a trailing newline is added.
    AgentPluginTest.prepareMuleHome(muleHome, String.join("\n", descriptor) + "\n");
    AgentPlugin plugin = (AgentPlugin) Launcher.load(muleHome.toFile()).getPlugin();
    // Guice resolves the handler map by its full generic type, which the anonymous TypeLiteral
    // subclass keeps at runtime.
    return plugin.injector.getInstance(Key.get(new TypeLiteral<Map<String, InternalMessageHandler>>() {}));
  }

  static List<String> sent() {
    // A PUT to resource actions, for example, becomes "PUT actions".
    return RecordingTransport.SENT.stream().map(request -> request.getMethod() + " " + request.getResource())
        .collect(Collectors.toList());
  }

  static void await(BooleanSupplier condition, String what) throws InterruptedException {
    // Polls every 20 ms for up to 10 seconds; the sleep is the loop update, so the condition is
    // tested once before any wait.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      if (condition.getAsBoolean()) {
        return;
      }
    }
    // fail throws, so the caller goes no further after a timeout.
    fail("Timed out waiting for " + what);
  }

  @Test
  @SuppressWarnings({"rawtypes", "unchecked"})
  void eachNotificationIsSentAtOnceToTheTransportsAsItsRequest() throws Exception {
    // Only the tracking handler is switched on in the descriptor; the other handlers in the cases
    // must handle with their defaults.
    Map<String, InternalMessageHandler> handlers = handlers(
        "internalHandlers:",
        "  tracking.notification.internal.message.handler:",
        "    enabled: true");
    // Each row gives the handler name, the notification and the expected "METHOD resource". The
    // domain name "shared domain" appears in the resource as shared+domain.
    Object[][] cases = {
        {"action.status.internal.message.handler", new ServerAction(), "PUT actions"},
        {"domain.deployment.notification.internal.message.handler",
            new DomainMuleDeploymentNotification(new Domain("shared domain", Collections.emptyList())),
            "PUT domains/shared+domain/deployment"},
        {"membership.change.notification.internal.message.handler", new ClusterMembershipChangeNotification(),
            "POST clusters/membership"},
        {"primary.node.notification.internal.message.handler", new PrimaryNodeNotification(), "POST clusters/primary"},
        {"scheduling.notification.internal.message.handler", new SchedulerNotification("orders"),
            "PUT applications/orders/schedulers"},
        {"tracking.notification.internal.message.handler", new AgentTrackingNotification(), "PUT tracking"}};

    for (Object[] notification : cases) {
      // handle must return true; the handler name is the failure message.
      assertTrue(handlers.get((String) notification[0]).handle(notification[1]), (String) notification[0]);
      // Without a buffer the request has gone out before handle() returns.
      assertEquals(notification[2], sent().get(sent().size() - 1));
      // The body is the same notification object that was handled, compared by identity.
      assertSame(notification[1], RecordingTransport.SENT.get(sent().size() - 1).getBody());
    }
  }

  @Test
  void theServicesNotificationsReachTheTransportsEachOnce() throws Exception {
    // An empty descriptor, so every setting takes its default.
    AgentPluginTest.prepareMuleHome(muleHome, "{}\n");
    StandInRuntime runtime = Launcher.load(muleHome.toFile());
    try {
      AgentPlugin plugin = AgentPluginTest.startBehindTheLicenseCheck(runtime);
      runtime.getDeploymentService().start();
      Path jar = Files.write(muleHome.resolve("app.jar"), AgentServicesTest.appJar("<mule><flow name=\"main\"/></mule>"));

      plugin.injector.getInstance(ApplicationService.class).deploy("app", jar.toUri().toString(), null);
      // Deploying app yields exactly five PUT requests to its deployment resource.
      assertEquals(5, sent().stream().filter("PUT applications/app/deployment"::equals).count());
      // Cleared between steps so each assertion sees only the requests of its own step.
      RecordingTransport.SENT.clear();
      plugin.injector.getInstance(ApplicationService.class).stopFlow("app", "main");
      assertEquals(Arrays.asList("PUT applications/app/flows/main"), sent());
      RecordingTransport.SENT.clear();
      // test.jmx.metrics.handler implements ReportConfiguration, so updating its configuration
      // sends a PUT to components/ plus its name.
      plugin.administrationService.updateConfiguration("test.jmx.metrics.handler", Collections.emptyMap());
      assertEquals(Arrays.asList("PUT components/test.jmx.metrics.handler"), sent());
    } finally {
      // The runtime is stopped even when an assertion fails.
      runtime.stop();
    }
  }

  @Test
  @SuppressWarnings({"rawtypes", "unchecked"})
  void aDisabledHandlerSendsNothingUntilItIsSwitchedOn() throws Exception {
    // The membership handler is switched off in the descriptor; the actions handler is switched
    // off below at runtime.
    Map<String, InternalMessageHandler> handlers = handlers(
        "internalHandlers:",
        "  membership.change.notification.internal.message.handler:",
        "    enabled: false");
    InternalMessageHandler membership = handlers.get("membership.change.notification.internal.message.handler");
    InternalMessageHandler actions = handlers.get("action.status.internal.message.handler");

    // A disabled handler returns false and sends nothing.
    assertFalse(membership.handle(new ClusterMembershipChangeNotification()));
    actions.enable(false);
    assertFalse(actions.handle(new ServerAction()));
    assertTrue(sent().isEmpty());

    // Switching the handler on at runtime is enough; nothing is rebuilt.
    membership.enable(true);
    assertTrue(membership.handle(new ClusterMembershipChangeNotification()));
    assertEquals(Arrays.asList("POST clusters/membership"), sent());
  }

  @Test
  @SuppressWarnings({"rawtypes", "unchecked"})
  void memoryAndDiskBuffersHoldNotificationsUntilTheirFlush() throws Exception {
    // One memory buffer and one disk buffer, each flushed every 1.5 s and holding up to 100
    // messages.
    Map<String, InternalMessageHandler> handlers = handlers(
        "internalHandlers:",
        "  scheduling.notification.internal.message.handler:",
        "    buffer: {type: MEMORY, flushFrequency: 1500, maximumCapacity: 100}",
        "  domain.deployment.notification.internal.message.handler:",
        "    buffer: {type: DISK, flushFrequency: 1500, maximumCapacity: 100}");
    Thread.sleep(300); // past the flush that each buffer runs when it is built

    for (String name : Arrays.asList("one", "two")) {
      handlers.get("scheduling.notification.internal.message.handler").handle(new SchedulerNotification(name));
      handlers.get("domain.deployment.notification.internal.message.handler")
          .handle(new DomainMuleDeploymentNotification(new Domain(name, Collections.emptyList())));
    }
    // Four notifications were handled, but none is sent before the next flush.
    assertTrue(sent().isEmpty());
    // The disk buffer keeps its messages in a file under MULE_HOME named after the handler class.
    assertTrue(new File(muleHome.toFile(), ".mule/agent/buffering/buffer-"
        + "com.garletia.agent.handlers.internal.InternalDomainDeploymentNotificationHandler").isFile());

    // Four requests: two from each buffer.
    await(() -> sent().size() == 4, "the flushes");
    // Within each buffer, order is kept: one before two.
    assertEquals(Arrays.asList("PUT applications/one/schedulers", "PUT applications/two/schedulers"),
                 sent().stream().filter(request -> request.contains("schedulers")).collect(Collectors.toList()));
    assertEquals(Arrays.asList("PUT domains/one/deployment", "PUT domains/two/deployment"),
                 sent().stream().filter(request -> request.contains("domains")).collect(Collectors.toList()));
  }

  @Test
  @SuppressWarnings({"rawtypes", "unchecked"})
  void aFullBufferFailsOrFlushesAsWhenExhaustedSays() throws Exception {
    // Both flush only once a minute, so scheduled flushes play no part: capacity 1 with FAIL, and
    // capacity 2 with FLUSH.
    Map<String, InternalMessageHandler> handlers = handlers(
        "internalHandlers:",
        "  primary.node.notification.internal.message.handler:",
        "    buffer: {type: MEMORY, flushFrequency: 60000, maximumCapacity: 1, whenExhausted: FAIL}",
        "  membership.change.notification.internal.message.handler:",
        "    buffer: {type: MEMORY, flushFrequency: 60000, maximumCapacity: 2, whenExhausted: FLUSH}");
    Thread.sleep(300);

    // The first notification sent to the capacity-1 FAIL buffer already throws BufferException.
    assertThrows(BufferException.class,
                 () -> handlers.get("primary.node.notification.internal.message.handler").handle(new PrimaryNodeNotification()));
    InternalMessageHandler membership = handlers.get("membership.change.notification.internal.message.handler");
    membership.handle(new ClusterMembershipChangeNotification());
    // One message in a buffer of capacity 2: nothing is sent yet.
    assertTrue(sent().isEmpty());
    // The second message fills the FLUSH buffer.
    membership.handle(new ClusterMembershipChangeNotification());

    // Long before the next scheduled flush, a minute away.
    await(() -> sent().contains("POST clusters/membership"), "the flush of the full buffer");
    // The notification that failed never reaches the transport.
    assertFalse(sent().contains("POST clusters/primary"));
  }

  @Test
  @SuppressWarnings({"rawtypes", "unchecked"})
  void aFailedFlushIsRetriedThenKeptOrDiscardedAsConfigured() throws Exception {
    // Both flush every 200 ms; the JMX handler retries twice, and the application handler drops
    // its messages when a flush fails.
    Map<String, InternalMessageHandler> handlers = handlers(
        "internalHandlers:",
        "  test.jmx.metrics.handler:",
        "    enabled: true",
        "    buffer: {type: MEMORY, flushFrequency: 200, retryCount: 2}",
        "  test.application.metrics.handler:",
        "    enabled: true",
        "    buffer: {type: MEMORY, flushFrequency: 200, discardMessagesOnFlushFailure: true}");
    Thread.sleep(300);

    // Two failed attempts put the metrics back; the next flush fails once more, then sends them.
    RecordingTransport.FAILURES.set(3);
    // An ArrayList, the message type of the JMX handler.
    ArrayList<Metric> metrics = new ArrayList<>(Arrays.asList(new Metric(1L, "threads", 12)));
    handlers.get("test.jmx.metrics.handler").handle(metrics);
    await(() -> sent().size() == 1, "the metrics sent after retries");
    // All three planned failures were used up: two on the first flush and one on the next, before
    // that flush's second attempt sent the metrics.
    assertEquals(0, RecordingTransport.FAILURES.get());
    // The body sent is the metrics list that was handled.
    assertEquals(metrics, RecordingTransport.SENT.get(0).getBody());

    // One attempt (the default), and a failed flush drops them.
    RecordingTransport.FAILURES.set(1);
    handlers.get("test.application.metrics.handler").handle(new GroupedApplicationsMetrics(new ArrayList<>()));
    // Waits until the single planned failure has been used.
    await(() -> RecordingTransport.FAILURES.get() == 0, "the failed flush");
    // 600 ms covers three more 200 ms flushes; if the metrics had been kept, one of those flushes
    // would have sent them and the count would be 2.
    Thread.sleep(600);
    // Only the JMX metrics from the first part were sent.
    assertEquals(1, sent().size());
  }
}
