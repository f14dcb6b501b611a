/*
 * Starts the agent plug-in with only the WebSocket transport enabled against a local
 * ConsoleStandIn, then checks the messages that the console records and the answers it gets back.
 * Each test calls startAgent, which writes a descriptor into a fresh temporary home, loads the
 * runtime and starts the plug-in behind the licence check. Setup lowers the keep-alive frequency
 * through a system property, and teardown clears that property, stops the transport manager and
 * closes the console. The main test follows one connection through handshake, startup, keep-alive,
 * a deployment notice, requests sent by the console and a reconnect. The other tests cover thread
 * cleanup, unparsable messages and an unparsable console address.
 */
package com.garletia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.agent.exception.AgentInitializationException;
import com.garletia.agent.services.ApplicationService;
import com.garletia.agent.transport.WebSocketAgentTransport;
import com.garletia.mule.runtime.standin.Launcher;
import com.garletia.mule.runtime.standin.StandInRuntime;
import com.garletia.platform.standin.ConsoleStandIn;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The WebSocket transport as the plug-in's injector builds it, against the console stand-in,
 * driven through the steps that start() takes behind the licence check.
 */
class WebSocketTransportTest {

  /**
   * Timeout handed to every console.await call in this class.
   */
  private static final long WAIT = 15000;

  @TempDir
  Path muleHome;

  private ConsoleStandIn console;
  private StandInRuntime runtime;
  private AgentPlugin plugin;

  @BeforeEach
  void startConsole() throws Exception {
    console = new ConsoleStandIn(0);
    // The property is set before startAgent builds the transport, so the transport is created with
    // the lowered keep-alive frequency and a keepAlive message can be awaited within WAIT.
    System.setProperty("agent.web.socket.keep.alive.freq", "300");
  }

  @AfterEach
  void stopAll() throws Exception {
    // The property is cleared first, so a stop that throws below cannot leave the lowered
    // frequency set for later tests in the same JVM.
    System.clearProperty("agent.web.socket.keep.alive.freq");
    // The plugin field stays null when a test failed before startAgent finished, and then there is
    // no transport manager to stop.
    if (plugin != null) {
      plugin.transportManager.stop();
    }
    console.close();
  }

  /**
   * Turns the REST transport off and points the WebSocket transport at consoleUri with a handshake
   * body of agentName test. The runtime's deployment service is left unstarted, so a handshake can
   * be seen before any startup message.
   */
  private void startAgent(String consoleUri) throws Exception {
    AgentPluginTest.prepareMuleHome(muleHome, String.join("\n",
        "transports:",
        "  rest.agent.transport:",
        "    enabled: false",
        "  websocket.transport:",
        "    consoleUri: " + consoleUri,
        "    handshake:",
        "      enabled: true",
        "      body:",
        "        agentName: test",
        ""));
    runtime = Launcher.load(muleHome.toFile());
    plugin = AgentPluginTest.startBehindTheLicenseCheck(runtime);
  }

  private void startRuntime() {
    runtime.getDeploymentService().start();
  }

  @Test
  void handshakesSendsStartupNotifiesKeepsAliveAnswersRequestsAndReconnects() throws Exception {
    startAgent(console.getUri());

    // The handshake must carry the configured agentName, which shows that the descriptor's
    // handshake body reached the request.
    String handshake = console.await(m -> m.startsWith("POST handshake HTTP/1.1"), WAIT);
    assertTrue(handshake.contains("\"agentName\":\"test\""), handshake);
    // The pause gives a startup message that comes too early time to arrive before the test checks
    // that none did.
    Thread.sleep(500);
    assertTrue(console.getReceived().stream().noneMatch(m -> m.startsWith("POST startup")), "no startup before the runtime started");

    // Only starting the deployment service triggers the startup notice, which must list the
    // domains and again name the agent.
    startRuntime();
    String startup = console.await(m -> m.startsWith("POST startup HTTP/1.1"), WAIT);
    assertTrue(startup.contains("\"domains\":") && startup.contains("\"agentName\":\"test\""), startup);
    // This keepAlive is expected within WAIT only because setup lowered the frequency.
    console.await(m -> m.startsWith("POST keepAlive HTTP/1.1"), WAIT);

    Path jar = muleHome.resolve("shop.jar");
    FileTransportTest.writeApplication(jar);
    // A deploy through the injector's ApplicationService must reach the console as a PUT on the
    // application's deployment path, with the name in the body.
    plugin.injector.getInstance(ApplicationService.class).deploy("shop", jar.toUri().toString(), Collections.emptyMap());
    String deployed = console.await(m -> m.startsWith("PUT applications/shop/deployment HTTP/1.1"), WAIT);
    assertTrue(deployed.contains("\"name\":\"shop\""), deployed);

    // sendRequest returns the id that the agent's reply carries in its Message-Id header. The body
    // follows the blank line that ends the headers.
    String echo = console.sendRequest("GET", "echo", null);
    String reply = console.await(m -> m.contains("Message-Id: " + echo), WAIT);
    assertTrue(reply.startsWith("HTTP/1.1 200") && reply.endsWith("\r\n\r\necho"), reply);

    // A POST body comes back as the same JSON with an echoed flag added.
    String posted = console.sendRequest("POST", "echo", "{\"a\":1}");
    reply = console.await(m -> m.contains("Message-Id: " + posted), WAIT);
    assertTrue(reply.startsWith("HTTP/1.1 200") && reply.endsWith("{\"a\":1,\"echoed\":true}"), reply);

    String role = console.sendRequest("GET", "echo/role", null);
    reply = console.await(m -> m.contains("Message-Id: " + role), WAIT);
    assertTrue(reply.endsWith("\r\n\r\nfalse,false"), "no user, so no role and no authentication: " + reply);

    // A path that no handler serves is still answered, with a 404.
    String unknown = console.sendRequest("GET", "nothing/here", null);
    assertTrue(console.await(m -> m.contains("Message-Id: " + unknown), WAIT).startsWith("HTTP/1.1 404"));

    // After the drop, the agent must handshake a second time on a second connection. The keepAlive
    // is then looked for only among messages received after the size recorded in before: the
    // lastIndexOf check rejects the keepAlive seen earlier.
    console.dropConnection();
    console.await(m -> console.getReceived().stream().filter(h -> h.startsWith("POST handshake")).count() == 2, WAIT);
    assertEquals(2, console.getConnections());
    int before = console.getReceived().size();
    console.await(m -> m.startsWith("POST keepAlive") && console.getReceived().lastIndexOf(m) >= before, WAIT);
  }

  @Test
  void stoppingTheTransportEndsItsClientsThreads() throws Exception {
    // Snapshot of the threads that are alive before the agent starts, so that only threads created
    // by this test are counted.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    startAgent(console.getUri());
    console.await(m -> m.startsWith("POST handshake"), WAIT);

    plugin.transportManager.stop();

    // Polls until no thread whose name contains AsyncHttpClient remains, apart from threads that
    // already ran before the test.
    assertTrue(OtlpReceiver.await(15, () -> Thread.getAllStackTraces().keySet().stream()
        .noneMatch(t -> t.getName().contains("AsyncHttpClient") && !before.contains(t))), "the client's threads still run");
  }

  @Test
  void aMalformedRequestIsAnsweredWith500() throws Exception {
    startAgent(console.getUri());
    console.await(m -> m.startsWith("POST handshake"), WAIT);

    // Text that is not a request must still be answered: with a 500 whose JSON body says that the
    // message could not be parsed.
    console.sendRaw("NOT A REQUEST\r\n\r\n");

    String reply = console.await(m -> m.startsWith("HTTP/1.1 500"), WAIT);
    assertTrue(reply.endsWith("{\"message\":\"Message could not be parsed\"}"), reply);
  }

  @Test
  void aConsoleUriThatIsNoUriFailsInitialisation() throws Exception {
    // The spaces make the address unparsable, yet startAgent completes. The failure shows only
    // when initialise is called on the injected transport, and the console records no connection.
    startAgent("ws://127.0.0.1:1/a path with spaces");

    AgentInitializationException refused = assertThrows(AgentInitializationException.class,
        plugin.injector.getInstance(WebSocketAgentTransport.class)::initialise);
    assertTrue(refused.getMessage().contains("The URL is malformed"), refused.getMessage());
    assertEquals(0, console.getConnections());
  }
}
