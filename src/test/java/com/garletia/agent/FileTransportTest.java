/*
 * Builds a drop folder that holds an application jar and, in its conf subfolder, the YAML settings
 * for that application. The descriptor enables only the file transport, pointed at those two
 * folders. The test starts the plug-in behind the licence check and then the runtime's deployment
 * service. It checks that the jar was deployed and removed from the folder and that the asset id
 * from the settings was applied. It then rewrites the settings until the watcher applies a new
 * asset id, giving up after 15 seconds.
 */
package com.garletia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.garletia.agent.services.ApplicationService;
import com.garletia.mule.runtime.standin.Launcher;
import com.garletia.mule.runtime.standin.StandInRuntime;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file transport as the plug-in's injector builds it, driven through the steps that start()
 * takes behind the licence check.
 */
class FileTransportTest {

  @TempDir
  Path muleHome;

  private AgentPlugin plugin;

  /**
   * Stops the transport manager so the file watcher does not outlive the test; plugin stays null
   * if startup failed before it was assigned.
   */
  @AfterEach
  void stop() throws Exception {
    if (plugin != null) {
      plugin.transportManager.stop();
    }
  }

  @Test
  void deploysADroppedJarAndAppliesAChangedConfiguration() throws Exception {
    Path deployments = muleHome.resolve("drop");
    // The configurations folder lies inside the deployments folder.
    Path configurations = deployments.resolve("conf");
    Files.createDirectories(configurations);
    writeApplication(deployments.resolve("shop.jar"));
    Files.writeString(configurations.resolve("shop.yml"), settings("first"));
    // The REST and websocket transports are switched off, so only the file transport runs on the
    // two folders.
    AgentPluginTest.prepareMuleHome(muleHome, String.join("\n",
        "transports:",
        "  rest.agent.transport:",
        "    enabled: false",
        "  websocket.transport:",
        "    enabled: false",
        "  file.agent.transport:",
        "    enabled: true",
        "    deployments: " + deployments,
        "    configurations: " + configurations,
        ""));
    StandInRuntime runtime = Launcher.load(muleHome.toFile());
    plugin = AgentPluginTest.startBehindTheLicenseCheck(runtime);
    // The deployment service is started only after the plug-in.
    runtime.getDeploymentService().start();

    ApplicationService applications = plugin.injector.getInstance(ApplicationService.class);
    assertNotNull(runtime.getDeploymentService().findApplication("shop"));
    // The jar is consumed from the drop folder once it has been deployed.
    assertFalse(Files.exists(deployments.resolve("shop.jar")));
    assertEquals("first", applications.getAssetId("shop"));

    // The watcher registers on its own thread: the file is written again until the change is seen.
    long end = System.currentTimeMillis() + 15000;
    do {
      Files.writeString(configurations.resolve("shop.yml"), settings("second"));
      Thread.sleep(300);
    } while (!"second".equals(applications.getAssetId("shop")) && System.currentTimeMillis() < end);
    assertEquals("second", applications.getAssetId("shop"));
  }

  /**
   * YAML settings for application shop with the given asset id.
   */
  private static String settings(String assetId) {
    return "mule.agent.application.service:\n  applicationName: shop\n  assetId: " + assetId + "\n";
  }

  /**
   * A jar holding a single shop.xml with one flow named orders.
   */
  static void writeApplication(Path jar) throws Exception {
    try (OutputStream out = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(out)) {
      zip.putNextEntry(new ZipEntry("shop.xml"));
      zip.write("<mule><flow name=\"orders\"/></mule>".getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
  }
}
