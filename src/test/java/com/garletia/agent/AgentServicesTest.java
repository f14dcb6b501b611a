/*
 * Drives the services end to end against a runtime that Launcher loads from a per-test MULE_HOME.
 * start() writes the descriptor, empties the shared notification list, replays start()'s
 * post-licence steps through AgentPluginTest and starts deployment, so the runtime counts as
 * started; the @AfterEach method stops the runtime and clears the JVM-wide properties.
 * Applications are in-memory jars holding only a mule-config.xml with two flows. Tests check both
 * live state and what the services write back, the agent descriptor and per-application YAML in
 * conf, plus the deployment steps recorded in TestModuleProvider.NOTIFICATIONS.
 */
package com.garletia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.garletia.agent.domain.deployment.ApplicationMuleDeploymentNotification;
import com.garletia.agent.domain.deployment.ArtifactState;
import com.garletia.agent.domain.deployment.DeploymentStatus;
import com.garletia.agent.domain.deployment.Domain;
import com.garletia.agent.domain.flows.Flow;
import com.garletia.agent.domain.flows.FlowStatus;
import com.garletia.agent.domain.flows.FlowStatusNotification;
import com.garletia.agent.domain.switcher.Component;
import com.garletia.agent.exception.AgentDeploymentException;
import com.garletia.agent.exception.ApplicationValidationException;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.ApplicationService;
import com.garletia.agent.services.DomainService;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.mule.runtime.standin.Launcher;
import com.garletia.mule.runtime.standin.StandInApplication;
import com.garletia.mule.runtime.standin.StandInRuntime;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * The administration, application, domain and application properties services as the plug-in's
 * injector builds them, driven through the steps start() takes once the licence is found valid.
 */
class AgentServicesTest {

  /**
   * main starts with its application while idle is declared stopped, and the flow tests rely on
   * these starting states.
   */
  private static final String APP_XML = "<mule><flow name=\"main\"/><flow name=\"idle\" initialState=\"stopped\"/></mule>";

  @TempDir
  Path muleHome;

  /**
   * Filled by start(); runtime stays null if a test fails before that, which stop() checks before
   * stopping it.
   */
  StandInRuntime runtime;
  AgentPlugin plugin;
  AdministrationService administration;
  ApplicationService applications;

  void start(String descriptor) throws Exception {
    AgentPluginTest.prepareMuleHome(muleHome, descriptor);
    // NOTIFICATIONS is static, so notifications from an earlier test are dropped before the new
    // runtime produces any.
    TestModuleProvider.NOTIFICATIONS.clear();
    runtime = Launcher.load(muleHome.toFile());
    plugin = AgentPluginTest.startBehindTheLicenseCheck(runtime);
    // Runs the startup listener that marks the runtime started and enables incoming requests;
    // isMuleStarted depends on it.
    runtime.getDeploymentService().start();
    administration = plugin.administrationService;
    applications = plugin.injector.getInstance(ApplicationService.class);
  }

  @AfterEach
  void stop() {
    if (runtime != null) {
      runtime.stop();
    }
    // These properties are JVM-wide, and leaving them set would carry a master password or a
    // configuration folder into the next test.
    System.clearProperty("mule.agent.configuration.folder");
    System.clearProperty("mule.agent.configuration.password");
  }

  static byte[] appJar(String xml) throws IOException {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    // The stream is closed before toByteArray, so the finished archive, central directory
    // included, is what gets returned.
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("mule-config.xml"));
      zip.write(xml.getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
    return bytes.toByteArray();
  }

  Path writeJar(String name) throws IOException {
    // Placed at the MULE_HOME root and handed to deploy as a file URI.
    Path jar = muleHome.resolve(name + ".jar");
    Files.write(jar, appJar(APP_XML));
    return jar;
  }

  Map<String, Object> descriptor() throws IOException {
    // Reparses the file on each call, so assertions see what the plug-in last wrote rather than a
    // cached copy.
    return new Yaml().load(Files.readString(muleHome.resolve("conf/mule-agent.yml")));
  }

  @SuppressWarnings("unchecked")
  Map<String, Object> serviceSection(String id) throws IOException {
    // Reads the component's map under services; a component with no section gives null.
    return (Map<String, Object>) ((Map<String, Object>) descriptor().get("services")).get(id);
  }

  /** The steps notified for the application, in their order. */
  List<DeploymentStatus> deploymentSteps(String app) {
    // Keeps application deployment notifications for the named application only, in recorded
    // order, and maps each to its status; flow notifications are ignored.
    return TestModuleProvider.NOTIFICATIONS.stream().filter(n -> n instanceof ApplicationMuleDeploymentNotification)
        .map(n -> (ApplicationMuleDeploymentNotification) n).filter(n -> n.getApplication().getName().equals(app))
        .map(ApplicationMuleDeploymentNotification::getDeploymentStatus).collect(Collectors.toList());
  }

  @Test
  void administrationReportsStatusAndConfigurationAndSwitchesComponentsOffAndOn() throws Exception {
    start("{}\n");
    String properties = "mule.agent.application.properties.service";

    // Components report their enabled state: the application service is on by default, and the
    // test module's deployment handler appears among the internal handlers.
    assertTrue(administration.getServiceStatus().stream()
        .anyMatch(c -> c.getName().equals("mule.agent.application.service") && c.isEnabled()));
    assertTrue(administration.getInternalHandlerStatus().stream().map(Component::getName)
        .anyMatch("test.deployment.handler"::equals));
    assertTrue(administration.getConfiguration().containsKey(properties));
    assertTrue(administration.getConfiguration(properties).containsKey("configurableFields"));

    // Switching changes the live component and writes enabled under its service section, false
    // here and true after switching back.
    administration.switchComponent(properties, false);
    assertFalse(administration.findComponent(properties).isEnabled());
    assertEquals(false, serviceSection(properties).get("enabled"));
    administration.switchComponent(properties, true);
    assertTrue(administration.findComponent(properties).isEnabled());
    assertEquals(true, serviceSection(properties).get("enabled"));

    // A refused change leaves the component as it found it: enabled.
    assertThrows(Exception.class, () -> administration.updateConfiguration(properties, Map.of("noSuchField", "x")));
    assertTrue(administration.findComponent(properties).isEnabled());
  }

  @Test
  void componentConfigurationIsReplacedUpdatedAndDeletedAndWrittenBackWithPasswordsEncrypted() throws Exception {
    // Set before start so that password fields are encrypted whenever the plug-in writes the
    // descriptor.
    System.setProperty("mule.agent.configuration.password", "master-password");
    start("{}\n");
    String id = "test.recording.service";
    // The very instance the injector bound, so field changes made by the administration service
    // show up here.
    TestModuleProvider.RecordingService service = (TestModuleProvider.RecordingService) plugin.injector
        .getInstance(Key.get(new TypeLiteral<Map<String, MuleAgentService>>() {})).get(id);

    // Both fields are set on the live instance and the section is rewritten, with secret stored
    // encrypted rather than in plain text.
    administration.replaceConfiguration(id, Map.of("dynamicValue", "one", "secret", "s3cret"));
    assertEquals("one", service.dynamicValue);
    assertEquals("s3cret", service.secret);
    String stored = (String) serviceSection(id).get("secret");
    assertFalse(stored.contains("s3cret"), stored);
    // decrypt, under the same master password, gives back the original bytes.
    assertEquals("s3cret", new String(administration.decrypt(stored)));
    assertFalse(Files.readString(muleHome.resolve("conf/mule-agent.yml")).contains("s3cret"));

    // A static field takes no change at run time.
    administration.replaceConfiguration(id, Map.of("fromDefault", "changed"));
    assertEquals("default", service.fromDefault);

    // updateConfiguration changes the keys given and writes them to the section.
    administration.updateConfiguration(id, Map.of("dynamicValue", "two"));
    assertEquals("two", service.dynamicValue);
    assertEquals("two", serviceSection(id).get("dynamicValue"));

    // deleteConfiguration removes the named keys: the field goes back to null and the section
    // holds no value for it.
    administration.deleteConfiguration(id, Map.of("dynamicValue", "two"));
    assertNull(service.dynamicValue);
    assertNull(serviceSection(id).get("dynamicValue"));

    // A null value clears a string field; it does not become the text "null".
    administration.updateConfiguration(id, Map.of("dynamicValue", "three"));
    // singletonMap is used because Map.of rejects null values.
    administration.replaceConfiguration(id, Collections.singletonMap("dynamicValue", null));
    assertNull(service.dynamicValue);
    assertNull(serviceSection(id).get("dynamicValue"));
  }

  @Test
  void serverInformationComesFromTheRuntimeTheKeystoreAndTheMachine() throws Exception {
    start(String.join("\n", "globalConfiguration:", "  security:", "    keyStorePassword: secret", ""));
    // The keystore is written after start, so the service reads it when asked rather than at
    // startup.
    AgentPluginTest.writeAgentKeystore(muleHome.resolve("conf/mule-agent.jks").toFile(), "CN=server-7, OU=context-3", "secret");

    // Both ids come from the certificate subject: CN=server-7 gives the server id server-7, and
    // OU=context-3 gives the context id context-3.
    assertEquals("server-7", administration.getMuleServerId());
    assertEquals("context-3", administration.getMuleContextId());
    // A self-signed certificate makes a chain of one.
    assertEquals(1, administration.getMuleCertChain().length);
    assertEquals("RSA", administration.getMulePrivateKey().getAlgorithm());
    // True because start() already started deployment and ran the startup listener.
    assertTrue(administration.isMuleStarted());
    assertEquals(System.getProperty("os.name"), administration.getOSInformation().get("name"));
    assertFalse(administration.getJavaInformation().isEmpty());
    assertTrue(administration.listAddresses().stream().anyMatch(a -> InetAddress.getLoopbackAddress().getHostAddress().equals(a.getIp())
        || "127.0.0.1".equals(a.getIp()) || a.getIp().startsWith("0:0:0:0:0:0:0:1")));
    // The refusing licence stand-in has no licence, so no expiration date.
    assertEquals("", administration.getMuleLicenseExpirationDate());
  }

  @Test
  void shutdownStopsTheRuntime() throws Exception {
    start("{}\n");
    // deploy takes the name, the jar's URI and per-service configuration, here null.
    applications.deploy("app", writeJar("app").toUri().toString(), null);
    StandInApplication app = (StandInApplication) runtime.getDeploymentService().findApplication("app");

    administration.shutdownRuntime();

    // The test waits up to ten seconds for the runtime to terminate before checking exit code 0
    // and the destroyed application.
    assertTrue(runtime.awaitTermination(10, TimeUnit.SECONDS));
    assertEquals(0, runtime.getExitCode());
    assertFalse(runtime.isRunning());
    assertEquals("DESTROYED", app.getStatus().toString());
  }

  @Test
  void restartStopsTheRuntimeAndStartsItAgainWithANewPlugin() throws Exception {
    start("{}\n");

    administration.restartRuntime();

    // The new plug-in meets the refusing licence stand-in, so the restarted runtime terminates with 1.
    assertTrue(runtime.awaitTermination(10, TimeUnit.SECONDS));
    // A different plug-in object shows the plug-in was loaded again rather than reused.
    assertNotSame(plugin, runtime.getPlugin());
    assertEquals(1, runtime.getExitCode());
  }

  @Test
  void applicationsAreDeployedFromAFileAURLAndAStreamAndListed() throws Exception {
    start("{}\n");
    // Port 0 lets the system choose a free loopback port, read back through getAddress; the
    // handler serves the same jar bytes at /web.jar.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    byte[] jar = appJar(APP_XML);
    server.createContext("/web.jar", exchange -> {
      exchange.sendResponseHeaders(200, jar.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(jar);
      }
    });
    server.start();
    try {
      applications.deploy("local", writeJar("local").toUri().toString(), null);
      applications.deploy("web", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
          + server.getAddress().getPort() + "/web.jar", null);
      // The stream source hands over the jar's bytes directly, with the name taken from the first
      // argument.
      applications.deploy("streamed", new ByteArrayInputStream(jar), null);
    } finally {
      // The server is stopped before any assertion, so the URL deployment had already fetched its
      // jar when deploy returned.
      server.stop(0);
    }

    assertEquals(List.of("local", "streamed", "web"),
        applications.listApplications().stream().map(a -> a.getName()).sorted().collect(Collectors.toList()));
    com.garletia.agent.domain.deployment.Application web = applications.getApplication("web");
    assertEquals(ArtifactState.STARTED, web.getState());
    // Applications deployed without a domain land in default.
    assertEquals("default", web.getDomain());
    // Flows come back in the order mule-config.xml declares them.
    assertEquals(List.of("main", "idle"), web.getFlows().stream().map(Flow::getName).collect(Collectors.toList()));
    // A successful deployment reports these five steps in this order.
    assertEquals(List.of(DeploymentStatus.DEPLOYMENT_STARTED, DeploymentStatus.CONTEXT_CREATED,
        DeploymentStatus.CONTEXT_INITIALISED, DeploymentStatus.CONTEXT_STARTED, DeploymentStatus.DEPLOYED), deploymentSteps("web"));
  }

  @Test
  void anApplicationAndItsFlowsAreStoppedAndStarted() throws Exception {
    start("{}\n");
    applications.deploy("app", writeJar("app").toUri().toString(), null);
    // Cleared so the step check below sees only the stop and start of the application.
    TestModuleProvider.NOTIFICATIONS.clear();

    applications.stop("app");
    assertEquals(ArtifactState.STOPPED, applications.getApplication("app").getState());
    applications.start("app");
    assertEquals(ArtifactState.STARTED, applications.getApplication("app").getState());
    // containsAll rather than equals, as other steps may be recorded between and around these two.
    assertTrue(deploymentSteps("app").containsAll(List.of(DeploymentStatus.CONTEXT_STOPPED, DeploymentStatus.CONTEXT_STARTED)));

    Map<String, FlowStatus> flows = applications.getFlows("app").stream().collect(Collectors.toMap(Flow::getName, Flow::getStatus));
    assertEquals(Map.of("main", FlowStatus.STARTED, "idle", FlowStatus.STOPPED), flows);
    TestModuleProvider.NOTIFICATIONS.clear();
    applications.startFlow("app", "idle");
    applications.stopFlow("app", "main");
    flows = applications.getFlows("app").stream().collect(Collectors.toMap(Flow::getName, Flow::getStatus));
    assertEquals(Map.of("main", FlowStatus.STOPPED, "idle", FlowStatus.STARTED), flows);
    List<String> flowNotifications = new ArrayList<>();
    for (Object notification : TestModuleProvider.NOTIFICATIONS) {
      if (notification instanceof FlowStatusNotification) {
        FlowStatusNotification flow = (FlowStatusNotification) notification;
        flowNotifications.add(flow.getApplicationName() + "/" + flow.getFlow().getName() + "=" + flow.getFlow().getStatus());
      }
    }
    // One notification per flow change, in call order.
    assertEquals(List.of("app/idle=STARTED", "app/main=STOPPED"), flowNotifications);
  }

  @Test
  void anApplicationIsRedeployedAndUndeployedWithItsOwnConfiguration() throws Exception {
    start("{}\n");
    // The value type is the raw Map that deploy takes, and each entry is keyed by the service id
    // it configures.
    Map<String, Map> configuration = Map.of("mule.agent.application.service",
        Map.of("applicationName", "app", "assetId", "asset-1"));
    applications.deploy("app", writeJar("app").toUri().toString(), configuration);
    assertEquals("asset-1", applications.getAssetId("app"));
    // An application's configuration is written to conf/<name>.yml.
    Path appConfiguration = muleHome.resolve("conf/app.yml");
    assertTrue(Files.readString(appConfiguration).contains("asset-1"));
    StandInApplication first = (StandInApplication) runtime.getDeploymentService().findApplication("app");

    // The two-argument redeploy gives no new source; afterwards the runtime holds a new
    // application object under the same name.
    applications.redeploy("app", null);
    assertNotSame(first, runtime.getDeploymentService().findApplication("app"));
    assertEquals(ArtifactState.STARTED, applications.getApplication("app").getState());
    // A redeploy whose file cannot be read fails, and the deployed application stays.
    assertThrows(AgentDeploymentException.class,
        () -> applications.redeploy("app", muleHome.resolve("missing.jar").toUri().toString(), null));
    assertEquals(ArtifactState.STARTED, applications.getApplication("app").getState());

    // Undeploying removes the application from the service, its folder under apps and its conf
    // file, and notifies UNDEPLOYED.
    applications.undeploy("app");
    assertNull(applications.getApplication("app"));
    assertFalse(Files.exists(muleHome.resolve("apps/app")));
    assertFalse(Files.exists(appConfiguration));
    assertTrue(deploymentSteps("app").contains(DeploymentStatus.UNDEPLOYED));
  }

  @Test
  void eachApplicationConfigurationIsKeptBesideTheOthersInItsOwnFile() throws Exception {
    start("{}\n");

    applications.deploy("a", writeJar("a").toUri().toString(),
        Map.of("mule.agent.application.service", Map.of("applicationName", "a", "assetId", "asset-a")));
    applications.deploy("b", writeJar("b").toUri().toString(),
        Map.of("mule.agent.application.service", Map.of("applicationName", "b", "assetId", "asset-b")));

    assertEquals("asset-a", applications.getAssetId("a"));
    assertEquals("asset-b", applications.getAssetId("b"));
    String a = Files.readString(muleHome.resolve("conf/a.yml"));
    // Each file holds only its own application's values, and no '!!' type tags are written into
    // the YAML.
    assertTrue(a.contains("asset-a") && !a.contains("asset-b") && !a.contains("!!"), a);
  }

  @Test
  void domainsAreTheRuntimesWithTheirApplications() throws Exception {
    start("{}\n");
    applications.deploy("app", writeJar("app").toUri().toString(), null);

    List<Domain> domains = plugin.injector.getInstance(DomainService.class).listDomains();

    // Only the default domain exists, and it lists the one deployed application by name.
    assertEquals(1, domains.size());
    assertEquals("default", domains.get(0).getName());
    assertEquals(List.of("app"), domains.get(0).getApplications());
  }

  @Test
  void applicationPropertiesComeFromFilesADirectoryAndTheEnvironment() throws Exception {
    // The file protocol reads one file whose whole content is the value; base.properties in the
    // properties directory gives fromDirectory and a plain that the explicit value overrides.
    Path secrets = Files.createDirectories(muleHome.resolve("secrets"));
    Files.writeString(secrets.resolve("password"), "from-file");
    Path directory = Files.createDirectories(muleHome.resolve("properties"));
    Files.writeString(directory.resolve("base.properties"), "fromDirectory=dir\nplain=overridden\n");
    // Each protocol is switched on in the service section: file gets the secrets folder as its one
    // whitelisted directory, env reads the environment, and directory reads from baseDirectory.
    start(String.join("\n",
        "services:",
        "  mule.agent.application.properties.service:",
        "    supportedProtocols:",
        "      file: {enabled: true, whitelistedDirectories: ['" + secrets + "']}",
        "      env: {enabled: true}",
        "      directory: {enabled: true, baseDirectory: '" + directory + "'}",
        ""));
    Map<String, Map> configuration = Map.of("mule.agent.application.properties.service", Map.of("applicationName", "app",
        "properties", Map.of("plain", "value", "fromFile", "file://" + secrets.resolve("password"), "fromEnv", "${PATH}")));

    applications.deploy("app", writeJar("app").toUri().toString(), configuration);

    // The resolved values are checked where the runtime received them, in the application's
    // deployment properties.
    Properties properties = ((StandInApplication) runtime.getDeploymentService().findApplication("app")).getDeploymentProperties();
    assertEquals("value", properties.get("plain"));
    assertEquals("from-file", properties.get("fromFile"));
    assertEquals(System.getenv("PATH"), properties.get("fromEnv"));
    assertEquals("dir", properties.get("fromDirectory"));
  }

  @Test
  void unknownApplicationsAndComponentsAreRefused() throws Exception {
    start("{}\n");

    // Unknown names differ by call: getApplication returns null, undeploy and startFlow throw
    // IllegalArgumentException, and component lookups throw NoSuchElementException.
    assertNull(applications.getApplication("nowhere"));
    assertThrows(IllegalArgumentException.class, () -> applications.undeploy("nowhere"));
    assertThrows(IllegalArgumentException.class, () -> applications.startFlow("nowhere", "main"));
    assertThrows(NoSuchElementException.class, () -> administration.getConfiguration("no.such.component"));
    assertThrows(NoSuchElementException.class, () -> administration.switchComponent("no.such.component", false));
    // A name that would leave the apps folder is refused before anything is deployed.
    assertThrows(ApplicationValidationException.class,
        () -> applications.deploy("../escape", writeJar("app").toUri().toString(), null));
    // A five-byte stream that is not a usable jar is refused, DEPLOYMENT_FAILED is notified, and
    // nothing stays registered under the name.
    assertThrows(ApplicationValidationException.class,
        () -> applications.deploy("broken", new ByteArrayInputStream(new byte[] {'P', 'K', 3, 4, 0}), null));
    assertTrue(deploymentSteps("broken").contains(DeploymentStatus.DEPLOYMENT_FAILED));
    assertNull(runtime.getDeploymentService().findApplication("broken"));
  }
}
