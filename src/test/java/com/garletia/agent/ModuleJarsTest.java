/*
 * Installs the plug-in into a fresh MULE_HOME with the setup program's -I. One test starts it as
 * installed and finds the licence failure in the agent log. The other tests write a descriptor and
 * compile a handler from source with the system Java compiler. They pack the classes into
 * lib/modules/module.jar in the plug-in folder, then start behind the licence check. The module's
 * handler is then reached: an external JAX-RS resource through the REST transport, and an internal
 * metrics handler that appends JMX metric names to a file in mule.home. The runtime is stopped
 * after each test.
 */
package com.garletia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.agent.installer.ProgramRun;
import com.garletia.mule.runtime.standin.Launcher;
import com.garletia.mule.runtime.standin.StandInRuntime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.core.api.lifecycle.StartException;

/**
 * Handlers of a module jar dropped into the lib/modules folder of the plug-in that the setup
 * program installed, as the runtime stand-in loads that plug-in: from its folder, with a class
 * loader of its own. The module's classes are compiled here, so that no class path holds them.
 */
class ModuleJarsTest {

  @TempDir
  Path temp;

  private StandInRuntime runtime;

  @AfterEach
  void stop() {
    // runtime is null if the test failed before loading it.
    if (runtime != null) {
      runtime.stop();
    }
    // The property is JVM-wide, so it is cleared here as well as before each load.
    System.clearProperty("mule.agent.configuration.folder");
  }

  /** A new MULE_HOME with the plug-in installed by -I. */
  private Path installed() throws Exception {
    Path home = ProgramRun.newMuleHome(temp);
    // Only -I, with no registration arguments.
    ProgramRun install = ProgramRun.of(ProgramRun.SETUP, home).run("-I");
    assertEquals(0, install.exitCode, install.toString());
    return home;
  }

  /** Installs the plug-in with -I, adds a module jar of the given class, and starts behind the licence check. */
  private Path startWithModule(String className, String source, String... descriptor) throws Exception {
    Path home = installed();
    // The given descriptor replaces conf/mule-agent.yml.
    Files.writeString(home.resolve("conf/mule-agent.yml"), String.join("\n", descriptor) + "\n");

    Path sources = Files.createDirectories(temp.resolve("module/src"));
    Path classes = Files.createDirectories(temp.resolve("module/classes"));
    // The file takes the simple class name, e.g. module.ModuleResource gives ModuleResource.java,
    // because javac needs a public class in a file of its own name.
    Path file = sources.resolve(className.substring(className.lastIndexOf('.') + 1) + ".java");
    Files.writeString(file, source);
    // A return of 0 means compilation succeeded; the test's own class path resolves the agent
    // interfaces, and the null streams mean the standard ones.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
        "-cp", System.getProperty("java.class.path"), file.toString()));
    Path modules = Files.createDirectories(home.resolve(StandInRuntime.PLUGIN_FOLDER).resolve("lib/modules"));
    // Each class goes into the jar under its path relative to the classes folder, e.g.
    // module/ModuleResource.class.
    try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(modules.resolve("module.jar")));
         Stream<Path> compiled = Files.walk(classes)) {
      // The stream is turned into an Iterable so the loop body may throw the IOException of
      // readAllBytes, which a forEach lambda could not.
      for (Path path : (Iterable<Path>) compiled.filter(Files::isRegularFile)::iterator) {
        jar.putNextEntry(new JarEntry(classes.relativize(path).toString()));
        jar.write(Files.readAllBytes(path));
      }
    }

    // Cleared just before the load.
    System.clearProperty("mule.agent.configuration.folder");
    runtime = Launcher.load(home.toFile());
    AgentPluginTest.startAnyBehindTheLicenseCheck(runtime);
    runtime.getDeploymentService().start();
    return home;
  }

  @Test
  void theInstalledPluginsOwnLinesReachTheAgentLog() throws Exception {
    Path home = installed();
    System.clearProperty("mule.agent.configuration.folder");
    runtime = Launcher.load(home.toFile());
    // Installed without a licence, the plug-in fails to start with StartException.
    assertThrows(StartException.class, runtime.getPlugin()::start);

    // The plug-in has a class loader of its own, so its logger context is looked up through that
    // loader.
    LoggerContext context = (LoggerContext) LogManager.getContext(runtime.getPlugin().getClass().getClassLoader(), false);
    // The appender is flushed so the logged line is in the file before it is read.
    context.getConfiguration().<RollingRandomAccessFileAppender>getAppender(AgentPlugin.MULE_AGENT_APPENDER).getManager().flush();
    String log = Files.readString(home.resolve("logs/mule_agent.log"));
    // The whole log is the failure message.
    assertTrue(log.contains("License not valid. The agent will not start."), log);
  }

  @Test
  void theRestTransportServesAModulesExternalHandler() throws Exception {
    int port = RestTransportTest.freePort();
    startWithModule("module.ModuleResource", String.join("\n",
        "package module;",
        "@javax.inject.Named(\"module.resource\")",
        "@javax.ws.rs.Path(\"module\")",
        "public class ModuleResource implements com.garletia.agent.handlers.ExternalMessageHandler {",
        "  public boolean isEnabled() { return true; }",
        "  public void enable(boolean state) {}",
        "  @javax.ws.rs.GET @javax.ws.rs.Produces(\"text/plain\") public String get() { return \"from a module\"; }",
        "}"),
        "transports:",
        "  websocket.transport: {enabled: false}",
        "  rest.agent.transport: {port: " + port + "}");

    // The resource is expected at /mule/module, answering with status 200 and the text "from a
    // module".
    assertEquals("200 from a module", RestTransportTest.call(RestTransportTest.open("http://127.0.0.1:" + port + "/mule/module"), null));
  }

  @Test
  void aModulesMetricHandlerReceivesWhatTheMonitoringServicesPublish() throws Exception {
    // The JMX publisher samples thread count every period, and the module handler appends each
    // metric name to metrics.txt.
    Path home = startWithModule("module.ModuleMetricsHandler", String.join("\n",
        "package module;",
        "import com.garletia.agent.domain.monitoring.Metric;",
        "import java.nio.file.*;",
        "import java.util.ArrayList;",
        "@javax.inject.Named(\"module.metrics.handler\")",
        "public class ModuleMetricsHandler implements com.garletia.agent.handlers.InternalMessageHandler<ArrayList<Metric>> {",
        "  public boolean isEnabled() { return true; }",
        "  public void enable(boolean state) {}",
        "  public boolean handle(ArrayList<Metric> metrics) {",
        "    try {",
        "      for (Metric metric : metrics) {",
        "        Files.writeString(Path.of(System.getProperty(\"mule.home\"), \"metrics.txt\"), metric.getName() + \"\\n\",",
        "            StandardOpenOption.CREATE, StandardOpenOption.APPEND);",
        "      }",
        "      return true;",
        "    } catch (java.io.IOException e) {",
        "      return false;",
        "    }",
        "  }",
        "}"),
        "transports:",
        "  websocket.transport: {enabled: false}",
        "  rest.agent.transport: {enabled: false}",
        "services:",
        "  mule.agent.jmx.publisher.service:",
        "    frequency: 1",
        "    beans:",
        "      - {beanQueryPattern: 'java.lang:type=Threading', attribute: ThreadCount, monitorMessage: Threads}");

    Path received = home.resolve("metrics.txt");
    // An IOException counts as not yet received, so the next poll tries again.
    InternalHandlersTest.await(() -> {
      try {
        return Files.exists(received) && Files.readString(received).contains("java.lang:type=Threading:Threads");
      } catch (IOException e) {
        return false;
      }
    }, "the module's handler to receive the JMX metrics");
  }
}
