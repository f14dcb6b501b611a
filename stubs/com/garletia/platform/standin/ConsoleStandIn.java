// Stands in for the platform's console WebSocket endpoint (the one the agent's WebSocket
// transport connects to): it answers the agent's handshake, records every message the agent
// sends, and can send the agent requests or drop its connection. Loopback only.
package com.garletia.platform.standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Run it on its own with {@code java ... com.garletia.platform.standin.ConsoleStandIn [port]}; the
 * agent's consoleUri is then {@code ws://127.0.0.1:<port>/mule}. Every message it receives is
 * printed.
 */
public class ConsoleStandIn implements AutoCloseable {

  private static final Pattern MESSAGE_ID = Pattern.compile("(?im)^Message-Id:\\s*(\\S+)\\s*$");

  private final Server server;
  private final List<String> received = new CopyOnWriteArrayList<>();
  private volatile Session session;
  private volatile int connections;
  private volatile boolean echo;

  public ConsoleStandIn(int port) throws Exception {
    server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    server.setHandler(new WebSocketHandler() {
      @Override
      public void configure(WebSocketServletFactory factory) {
        factory.setCreator((request, response) -> new Endpoint());
      }
    });
    server.start();
  }

  public static void main(String[] args) throws Exception {
    ConsoleStandIn console = new ConsoleStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8889);
    console.echo = true;
    System.out.println("Console stand-in at " + console.getUri());
    console.server.join();
  }

  public String getUri() {
    return "ws://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/mule";
  }

  /** The agent's messages, oldest first, as HTTP text. */
  public List<String> getReceived() {
    return new ArrayList<>(received);
  }

  /** How many times the agent has connected. */
  public int getConnections() {
    return connections;
  }

  /**
   * Sends the agent a request as a binary frame; the answer comes back with the returned
   * Message-Id.
   */
  public String sendRequest(String method, String target, String jsonBody) throws Exception {
    String messageId = UUID.randomUUID().toString();
    StringBuilder request = new StringBuilder(method).append(' ').append(target).append(" HTTP/1.1\r\n")
        .append("Message-Id: ").append(messageId).append("\r\n");
    byte[] body = jsonBody == null ? new byte[0] : jsonBody.getBytes(StandardCharsets.UTF_8);
    if (jsonBody != null) {
      request.append("Content-Type: application/json\r\nContent-Length: ").append(body.length).append("\r\n");
    }
    request.append("\r\n").append(new String(body, StandardCharsets.UTF_8));
    sendRaw(request.toString());
    return messageId;
  }

  /** Sends the agent any text, as a binary frame. */
  public void sendRaw(String message) throws Exception {
    send(session, message);
  }

  /** One blocking send at a time: the endpoint allows no other while one is pending. */
  private synchronized void send(Session to, String message) throws Exception {
    to.getRemote().sendBytes(ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)));
  }

  /** Drops the agent's connection without a closing handshake. */
  public void dropConnection() throws Exception {
    session.disconnect();
  }

  /** Waits for a message of the agent that matches, and returns it. */
  public String await(Predicate<String> matching, long timeoutMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (System.currentTimeMillis() < end) {
      for (String message : received) {
        if (matching.test(message)) {
          return message;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("No such message from the agent within " + timeoutMillis + " ms; received: " + received);
  }

  @Override
  public void close() throws Exception {
    server.stop();
  }

  @WebSocket
  public class Endpoint {

    @OnWebSocketConnect
    public void onConnect(Session newSession) {
      session = newSession;
      connections++;
    }

    @OnWebSocketMessage
    public void onBinary(Session from, byte[] payload, int offset, int length) throws Exception {
      onText(from, new String(payload, offset, length, StandardCharsets.UTF_8));
    }

    @OnWebSocketMessage
    public void onText(Session from, String message) throws Exception {
      received.add(message);
      if (echo) {
        System.out.println(message);
      }
      Matcher messageId = MESSAGE_ID.matcher(message);
      if (message.startsWith("POST handshake ") && messageId.find()) {
        String date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date());
        String reply = "HTTP/1.1 200 OK\r\nMessage-Id: " + messageId.group(1) + "\r\nDate: " + date
            + "\r\nContent-Length: 0\r\n\r\n";
        send(from, reply);
      }
    }
  }
}
