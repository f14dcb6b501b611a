/*
 * Each test writes a REST transport section with a free port into a temporary home, loads the
 * plug-in through the launcher, and initialises then starts its transport manager. It then talks
 * to the transport over HTTP or HTTPS with HttpURLConnection. The tests check four things: nothing
 * listens until incoming requests are enabled; the authorization system property gates requests by
 * token; a restSecurity key store makes the server serve only clients holding a trusted
 * certificate; and send reaches an outside address. The plugin field is shared with the after-each
 * hook, which stops the transport manager and clears the token property.
 */
package com.garletia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.agent.rest.RestAgentTransport;
import com.garletia.agent.transport.Request;
import com.garletia.agent.transport.Response;
import com.garletia.mule.runtime.standin.Launcher;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REST transport as the plug-in's injector builds it, driven through the steps that start()
 * takes behind the licence check.
 */
class RestTransportTest {

  /**
   * A fresh directory for each test, so one test's configuration and key stores never reach
   * another.
   */
  @TempDir
  Path muleHome;

  private AgentPlugin plugin;

  @AfterEach
  void stop() throws Exception {
    // System properties outlive the test, so the token is cleared whether or not this test set it;
    // otherwise the next plug-in built in this JVM could see it.
    System.clearProperty("agent-token-authorization");
    // Null when a test failed or returned before startAgent loaded the plug-in.
    if (plugin != null) {
      plugin.transportManager.stop();
    }
  }

  /**
   * Returns the port it wrote into the configuration. The rest section is appended under the
   * transport entry, so its YAML lines must carry four spaces of indentation to sit beside port;
   * an empty section leaves only "port: N".
   */
  private int startAgent(String restSection) throws Exception {
    // The port is only known to be free at this moment, since freePort closes its socket before
    // the agent binds it.
    int port = freePort();
    AgentPluginTest.prepareMuleHome(muleHome, "transports:\n  rest.agent.transport:\n    port: " + port + "\n" + restSection);
    plugin = (AgentPlugin) Launcher.load(muleHome.toFile()).getPlugin();
    // Initialise comes before start, as in a lifecycle; listening is left off until each test
    // enables incoming requests.
    plugin.transportManager.initialise();
    plugin.transportManager.start();
    return port;
  }

  @Test
  void listensOnceIncomingRequestsAreEnabledAndDispatchesToTheBoundHandlers() throws Exception {
    int port = startAgent("");
    // Before enableIncomingRequests nothing listens on the port, so the connection itself fails
    // instead of returning a status.
    assertThrows(ConnectException.class, () -> call(open("http://127.0.0.1:" + port + "/mule/echo"), null));

    plugin.transportManager.enableIncomingRequests();

    assertEquals("200 echo", call(open("http://127.0.0.1:" + port + "/mule/echo"), null));
    HttpURLConnection post = open("http://127.0.0.1:" + port + "/mule/echo");
    post.setRequestMethod("POST");
    post.setRequestProperty("Content-Type", "application/json");
    // The JSON POST reaches the handler's post method, which adds echoed=true to the parsed body;
    // the exact string also fixes the field order of the reply.
    assertEquals("200 {\"a\":1,\"echoed\":true}", call(post, "{\"a\":1}"));
    // An unbound path under /mule answers 404, so dispatch goes by path.
    assertEquals(404, open("http://127.0.0.1:" + port + "/mule/nothing").getResponseCode());
  }

  @Test
  void withATokenRequestsWithoutItOrWithAnotherAreRefused() throws Exception {
    // A random UUID, so no fixed value can match by chance; it is set before startAgent builds the
    // plug-in.
    String token = UUID.randomUUID().toString();
    System.setProperty("agent-token-authorization", token);
    int port = startAgent("");
    plugin.transportManager.enableIncomingRequests();
    String url = "http://127.0.0.1:" + port + "/mule/echo";

    // A missing header answers 400 while wrong values answer 401, so missing and wrong are told
    // apart.
    assertEquals(400, open(url).getResponseCode());
    HttpURLConnection wrong = open(url);
    wrong.setRequestProperty("Authorization", UUID.randomUUID().toString());
    assertEquals(401, wrong.getResponseCode());
    HttpURLConnection notUuid = open(url);
    // A value that is not even a UUID is still 401, not 400.
    notUuid.setRequestProperty("Authorization", "letmein");
    assertEquals(401, notUuid.getResponseCode());
    HttpURLConnection right = open(url);
    right.setRequestProperty("Authorization", token);
    assertEquals("200 echo", call(right, null));
  }

  @Test
  void withRestSecurityOnlyClientsWithATrustedCertificateAreServed() throws Exception {
    // The key store is written under conf, and restSecurity names it by file name only.
    Path conf = muleHome.resolve("conf");
    java.nio.file.Files.createDirectories(conf);
    AgentPluginTest.writeAgentKeystore(conf.resolve("rest.jks").toFile(), "CN=localhost", "secret");
    KeyStore keyStore = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(conf.resolve("rest.jks").toFile())) {
      keyStore.load(in, "secret".toCharArray());
    }
    // A trust store holding only the agent's own certificate serves both sides: the client trusts
    // the server with it, and a copy is written into conf beside the key store.
    KeyStore trustStore = KeyStore.getInstance("JKS");
    // load(null, null) creates an empty in-memory store to add the entry to.
    trustStore.load(null, null);
    trustStore.setCertificateEntry("agent", keyStore.getCertificate("agent"));
    try (OutputStream out = java.nio.file.Files.newOutputStream(conf.resolve("anypoint-truststore.jks"))) {
      trustStore.store(out, "secret".toCharArray());
    }
    int port = startAgent("    restSecurity:\n      keyStoreFile: rest.jks\n      keystorePassword: secret\n"
        + "      keyStoreAlias: agent\n      keyStoreAliasPassword: secret\n");
    plugin.transportManager.enableIncomingRequests();
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(trustStore);
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    // The client presents the same key pair as the server, which the trust store accepts.
    keys.init(keyStore, "secret".toCharArray());

    SSLContext withCertificate = SSLContext.getInstance("TLSv1.2");
    withCertificate.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    assertEquals("200 echo", call(openTls(port, withCertificate), null));

    SSLContext withoutCertificate = SSLContext.getInstance("TLSv1.2");
    // Without key managers the client offers no certificate, so the handshake or the read after it
    // fails with an IOException.
    withoutCertificate.init(null, trust.getTrustManagers(), null);
    assertThrows(IOException.class, () -> call(openTls(port, withoutCertificate), null));
  }

  @Test
  void sendCallsTheGivenAddress() throws Exception {
    // Port 0 lets the system pick a free loopback port, which is read back below to build the
    // request's root source.
    HttpServer callback = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Filled on the server's handler thread and read once get() returns with the response.
    StringBuilder received = new StringBuilder();
    callback.createContext("/callback", exchange -> {
      received.append(exchange.getRequestMethod()).append(' ')
          .append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      byte[] reply = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      // Answers 201 with a JSON body, so the assertions below can check that both the code and the
      // body pass back through Response.
      exchange.sendResponseHeaders(201, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    callback.start();
    try {
      startAgent("");
      Request request = new Request();
      request.setRootSource("http://127.0.0.1:" + callback.getAddress().getPort() + "/");
      request.setResource("callback");
      request.setMethod("POST");
      request.setBody(Collections.singletonMap("state", "STARTED"));

      // The transport comes from the plug-in's injector, so it carries the configuration the agent
      // loaded; get() on the returned Optional throws if no response came.
      Response response = plugin.injector.getInstance(RestAgentTransport.class).send(request).get();

      assertEquals("POST {\"state\":\"STARTED\"}", received.toString());
      assertEquals(201, response.getCode());
      assertEquals(Boolean.TRUE, response.getBody(Map.class).get("ok"));
    } finally {
      callback.stop(0);
    }
  }

  static HttpURLConnection open(String url) throws IOException {
    return (HttpURLConnection) new URL(url).openConnection();
  }

  private static HttpURLConnection openTls(int port, SSLContext context) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) open("https://127.0.0.1:" + port + "/mule/echo");
    connection.setSSLSocketFactory(context.getSocketFactory());
    connection.setHostnameVerifier((host, session) -> true);
    return connection;
  }

  /**
   * Returns the status and body joined by a space, for example "200 echo". getInputStream throws
   * on error statuses, so tests check those through getResponseCode instead.
   */
  static String call(HttpURLConnection connection, String body) throws IOException {
    if (body != null) {
      connection.setDoOutput(true);
      // Writing the body opens the connection, so the method and headers must be set before call.
      connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
    int code = connection.getResponseCode();
    return code + " " + new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * Binds port 0 so the system picks a port, then closes the socket so the agent can bind that
   * number; another process could take it in between.
   */
  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
