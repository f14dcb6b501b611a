package com.garletia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.agent.services.ApplicationService;
import com.garletia.agent.ubp.plugin.deployment.listener.registry.GlobalCollectorRegistry;
import com.garletia.agent.ubp.plugin.meter.exporter.sampler.UbpPluginMeterExporterSamplerTask;
import com.garletia.agent.ubp.plugin.meter.exporter.ingestion.client.IngestionClientTelemetryReporterFactory;
import com.garletia.ingestion.client.IngestionClientFactory;
import com.garletia.ingestion.telemetry.TelemetryReporter;
import com.garletia.mule.runtime.standin.Launcher;
import com.garletia.mule.runtime.standin.StandInRuntime;
import com.garletia.mule.runtime.standin.StandInScheduler;

import io.opentelemetry.sdk.OpenTelemetrySdk;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.metrics.api.meter.Meter;
import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.ubp.meter.common.ExportingCollector;

/**
 * The usage metering service as the plug-in's injector builds it, driven through the steps start()
 * takes once the licence is found valid, reporting to an OTLP/HTTP receiver on loopback.
 */
class UbpContainerServiceTest {

  @TempDir
  Path muleHome;

  OtlpReceiver receiver;
  StandInRuntime runtime;
  AgentPlugin plugin;

  @BeforeEach
  void startReceiver() throws Exception {
    // Dropped before as well as after, in case a reporter built elsewhere in this JVM is still
    // set.
    dropReporter();
    receiver = new OtlpReceiver();
  }

  @AfterEach
  void stop() throws Exception {
    if (runtime != null) {
      // Null when the test never reached start.
      runtime.stop();
    }
    receiver.close();
    dropReporter();
    // Cleared whether or not this test set it, so the property does not reach the next test.
    System.clearProperty("mule.agent.configuration.folder");
  }

  /** The reporter is one per JVM (the first configuration wins): each test builds its own. */
  static void dropReporter() throws Exception {
    // Reached by reflection; get(null) and set(null, null) work because the field is static.
    Field field = IngestionClientTelemetryReporterFactory.class.getDeclaredField("telemetryReporter");
    field.setAccessible(true);
    TelemetryReporter reporter = (TelemetryReporter) field.get(null);
    if (reporter != null) {
      ((OpenTelemetrySdk) reporter.getTelemetryIngestionClient().getOpenTelemetry()).shutdown().join(10, TimeUnit.SECONDS);
      field.set(null, null);
    }
  }

  /** Starts the plug-in with the usage metering service's ingestion settings (YAML lines under ingestionConfiguration). */
  void start(String... ingestion) throws Exception {
    // Each ingestion line is joined with six spaces so it nests under ingestionConfiguration;
    // start("a: 1", "b: 2") yields "      a: 1\n      b: 2".
    AgentPluginTest.prepareMuleHome(muleHome, "services:\n  mule.agent.ubp.container.service:\n    ingestionConfiguration:\n      "
        + String.join("\n      ", ingestion) + "\n");
    runtime = Launcher.load(muleHome.toFile());
    plugin = AgentPluginTest.startBehindTheLicenseCheck(runtime);
    runtime.getDeploymentService().start();
  }

  String[] endpoint() {
    // The receiver's /v1 base as the endpoint, with PT1S making the exporter push every second so
    // the waits stay short.
    return new String[] {"endpoint: {protocol: HTTP, url: '" + receiver.url() + "'}", "exporterInterval: PT1S"};
  }

  /** The pending run of the named scheduler's periodic task. */
  ScheduledFuture<?> nextRun(String scheduler) {
    // Schedulers are matched by name; orElseThrow fails the test if no scheduler of that name was
    // created.
    StandInScheduler found = (StandInScheduler) runtime.getSchedulerService().getSchedulers().stream()
        .filter(s -> ((StandInScheduler) s).getName().equals(scheduler)).findFirst().orElseThrow();
    // peek returns the queued next run without removing it, or null if the queue is empty.
    return (ScheduledFuture<?>) found.getQueue().peek();
  }

  @Test
  void coreCountIsReportedOnStartThenHourlyWithItsIngestGroup() throws Exception {
    start(endpoint());

    // The first point can only arrive after at least one export interval, hence the generous wait.
    assertTrue(OtlpReceiver.await(20, () -> !receiver.points("core_count").isEmpty()));
    OtlpReceiver.Point point = receiver.points("core_count").get(0);
    assertEquals(Runtime.getRuntime().availableProcessors(), point.value());
    assertEquals("core_counter", point.attributes().get("mulesoft.ingest.group"));
    assertEquals("runtime_invocation_usage_hsa", point.resource().get("mulesoft.ingest.namespace"));
    assertTrue(point.resource().containsKey("mulesoft.worker.id"), point.resource().toString());
    // getDelay truncates to whole minutes, so an hourly run shows 59 a few seconds after start; 58
    // leaves room for a slow test.
    long minutes = nextRun("core-counter-sampler").getDelay(TimeUnit.MINUTES);
    assertTrue(minutes >= 58 && minutes < 60, minutes + " minutes");
  }

  @Test
  void applicationUsageIsSampledEveryMinuteWithItsAssetIdUntilUndeployed() throws Exception {
    start(endpoint());
    ApplicationService applications = plugin.injector.getInstance(ApplicationService.class);
    // Both applications get three events, but only the one still deployed should be reported.
    for (String app : List.of("kept", "gone")) {
      Path jar = muleHome.resolve(app + ".jar");
      Files.write(jar, AgentServicesTest.appJar("<mule><flow name=\"main\"/></mule>"));
      // The assetId in the application service's section is what the sampled point is expected to
      // carry as asset_id.
      applications.deploy(app, jar.toUri().toString(),
          Map.of("mule.agent.application.service", Map.of("applicationName", app, "assetId", "asset-" + app)));
      AllStatistics statistics = runtime.getDeploymentService().findApplication(app).getRegistry()
          .lookupByType(AllStatistics.class).orElseThrow();
      for (int i = 0; i < 3; i++) {
        // Three events per application, the value expected on the reported point.
        statistics.getApplicationStatistics().addEvent(1, false);
      }
    }
    // Undeployed before any sample runs, so it must not appear at all.
    applications.undeploy("gone");

    // The next per-minute sample is under 60 seconds away; waiting that long plus 15 seconds
    // covers one sample and its export.
    long seconds = nextRun("metrics-sampler-sampler").getDelay(TimeUnit.SECONDS);
    assertTrue(seconds > 0 && seconds < 60, seconds + " seconds");
    assertTrue(OtlpReceiver.await((int) seconds + 15, () -> !receiver.points("events_received").isEmpty()));
    List<OtlpReceiver.Point> points = receiver.points("events_received");
    // Checked as soon as the first point arrives: exactly one, because the undeployed application
    // contributes none.
    assertEquals(1, points.size(), points.toString());
    assertEquals(3, points.get(0).value());
    assertEquals("asset-kept", points.get(0).attributes().get("asset_id"));
    assertEquals("invocation_usage", points.get(0).attributes().get("mulesoft.ingest.group"));
  }

  @Test
  void clientSendsGzippedProtobufAndKeepsOnDiskWhatCouldNotBeSentUntilTheEndpointAnswers() throws Exception {
    // Every request is refused with 503 from the start, so nothing can be delivered yet.
    receiver.status = 503;
    start(endpoint()[0], endpoint()[1], "sendingQueue: disk");
    // The disk queue's folder inside the home; files there show that batches were kept.
    File buffer = muleHome.resolve(".mule/agent/buffering/telemetry/metrics").toFile();

    assertTrue(OtlpReceiver.await(40, () -> !receiver.refused.isEmpty()));
    assertTrue(buffer.list().length > 0);
    // Refused requests are not decoded, so points stays empty while status is not 200.
    assertTrue(receiver.points.isEmpty());

    receiver.status = 200;
    // Once the endpoint answers 200, the kept batches arrive, including the core count taken at
    // start.
    assertTrue(OtlpReceiver.await(40, () -> !receiver.points("core_count").isEmpty()));
    assertEquals(Runtime.getRuntime().availableProcessors(), receiver.points("core_count").get(0).value());
    // Refused requests never reach headers, so this checks only those decoded: all used POST with
    // a gzip-encoded protobuf body.
    assertTrue(receiver.headers.stream().allMatch("POST application/x-protobuf gzip"::equals), receiver.headers.toString());
  }

  @Test
  void aMissingEndpointUrlIsReportedAndTheAgentStartsWithoutMetering() throws Exception {
    // Only ERROR events are kept; toImmutable copies each one because log4j may reuse the mutable
    // event it passes in.
    List<LogEvent> errors = new CopyOnWriteArrayList<>();
    AbstractAppender appender = new AbstractAppender("ubp-test", null, null, true, Property.EMPTY_ARRAY) {
      @Override
      public void append(LogEvent event) {
        if (event.getLevel() == Level.ERROR) {
          errors.add(event.toImmutable());
        }
      }
    };
    appender.start();
    Logger root = (Logger) LogManager.getRootLogger();
    // Attached only around start, so errors logged by other code stay out.
    root.addAppender(appender);
    try {
      // Cleared so that service.start can only come from this test's plug-in.
      TestModuleProvider.EVENTS.clear();
      // An endpoint with a protocol but no url.
      start("endpoint: {protocol: HTTP}");
    } finally {
      root.removeAppender(appender);
    }

    // The other services still started despite the metering error.
    assertTrue(TestModuleProvider.EVENTS.contains("service.start"));
    assertTrue(errors.stream().anyMatch(e -> e.getThrown() != null
        && ExceptionUtils.getRootCauseMessage(e.getThrown()).contains("ingestion.endpoint.url property is required")),
        errors.toString());
    // No reporter was stored, so metering stayed off.
    Field field = IngestionClientTelemetryReporterFactory.class.getDeclaredField("telemetryReporter");
    field.setAccessible(true);
    assertNull(field.get(null));
  }

  @Test
  void eachSampleSendsTheCounterIncreaseAndTheGaugeReadingOfTheSampleBefore() throws Exception {
    // A reporter built directly, outside the plug-in, that exports to the receiver every second.
    TelemetryReporter reporter = TelemetryReporter.builder().withProperty("ingestion.endpoint.url", receiver.url())
        .withProperty("telemetry.metrics.export.interval", "PT1S").build();
    AtomicLong count = new AtomicLong(3);
    AtomicLong level = new AtomicLong(7);
    // At the first sample the counter reads 3 and the gauge reads 7.
    Meter meter = ExportingCollector.meter("test", Map.of("flow", "main"));
    UbpPluginMeterExporterSamplerTask task = new UbpPluginMeterExporterSamplerTask(reporter,
        new GlobalCollectorRegistry(Map.of("mulesoft.ingest.group", "test_group"), null, null));
    task.registerForSampling(ExportingCollector.counter(meter, "count", "", "1", count::get));
    task.registerForSampling(ExportingCollector.gauge(meter, "level", "", "1", level::get));
    try {
      task.sample();
      // The number of level points tells when each sample's export has arrived.
      assertTrue(OtlpReceiver.await(10, () -> receiver.points("level").size() == 1));
      count.set(5);
      level.set(9);
      task.sample();
      assertTrue(OtlpReceiver.await(10, () -> receiver.points("level").size() == 2));
    } finally {
      ((OpenTelemetrySdk) reporter.getTelemetryIngestionClient().getOpenTelemetry()).shutdown().join(10, TimeUnit.SECONDS);
    }

    // The counter sends its increase since the previous sample: 3 from zero at the first sample,
    // then 5 − 3 = 2 at the second.
    assertEquals(List.of(3L, 2L), receiver.points("count").stream().map(OtlpReceiver.Point::value).collect(Collectors.toList()));
    // Both exports carry 7: the second sample sends the gauge reading taken at the first, not the
    // 9 set in between.
    assertEquals(List.of(7L, 7L), receiver.points("level").stream().map(OtlpReceiver.Point::value).collect(Collectors.toList()));
    // The meter's flow=main attribute is merged with the registry's ingest group attribute.
    assertEquals(Map.of("flow", "main", "mulesoft.ingest.group", "test_group"), receiver.points("count").get(0).attributes());
  }

  @Test
  void theClientFactoryRefusesAnUnknownTypeAndASecondClientOnOneBufferFolder() throws Exception {
    // The second client request below reuses the same properties object, changing only the
    // folder's owner state.
    IngestionClientFactory factory = IngestionClientFactory.getInstance();
    Properties properties = new Properties();
    properties.put("ingestion.endpoint.url", receiver.url());
    properties.put("ingestion.type", "otlp-http");
    // otlp-http is refused as an ingestion type.
    assertThrows(UnsupportedOperationException.class, () -> factory.getTelemetryIngestionClient(properties));

    properties.put("ingestion.type", "telemetry");
    properties.put("telemetry.metrics.sending_queue.type", "disk");
    properties.put("telemetry.metrics.sending_queue.disk.root_dir", muleHome.resolve("buffer").toString());
    // The first client on this folder is accepted and holds the folder until it is shut down.
    OpenTelemetrySdk client = (OpenTelemetrySdk) factory.getTelemetryIngestionClient(properties).getOpenTelemetry();
    // A second client on the same root directory is refused while the first is still live.
    IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
        () -> factory.getTelemetryIngestionClient(properties));
    assertTrue(refused.getMessage().contains("already in use"), refused.getMessage());
    // Shut down at the end so the folder and its exporter are released.
    client.shutdown().join(10, TimeUnit.SECONDS);
  }
}
