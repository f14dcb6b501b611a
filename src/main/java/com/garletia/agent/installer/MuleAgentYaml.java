/*
 * Reads the agent's YAML descriptor from a file into a map when constructed, lets callers read and
 * change a few nested values through typed accessors, and writes the map back to the same file
 * only when dump or dumpUpdate is called. The accessors reach their values through section, which
 * walks a key path and fills in missing maps. Every change therefore lands in the shared raw map
 * that dump serialises.
 */
package com.garletia.agent.installer;

import com.garletia.agent.configuration.descriptor.YamlBuilder;
import com.garletia.agent.configuration.descriptor.YamlWrapper;
import com.garletia.agent.domain.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The agent descriptor (mule-agent.yml) as the updater reads and rewrites it.
 */
public class MuleAgentYaml {

  private static final String TRANSPORTS = "transports";
  /**
   * One key that contains a dot, not two nested levels.
   */
  private static final String WEBSOCKET_TRANSPORT = "websocket.transport";
  private static final String CONSOLE_URI = "consoleUri";
  private static final String GLOBAL_CONFIGURATION = "globalConfiguration";
  private static final String AUTHENTICATION_PROXY = "authenticationProxy";
  private static final String ENDPOINT = "endpoint";
  private static final String SECURITY = "security";
  private static final String KEYSTORE_PASSWORD = "keyStorePassword";
  private static final String ENVIRONMENT = "environment";

  private final File descriptor;
  private final YamlWrapper yaml;
  private Map<String, Object> raw;

  private MuleAgentYaml(File descriptor) throws IOException {
    this.descriptor = descriptor;
    this.yaml = YamlBuilder.newInstance().buildYamlWrapper();
    try (Reader reader = new InputStreamReader(new FileInputStream(descriptor), StandardCharsets.UTF_8)) {
      Map<String, Object> loaded = yaml.load(reader);
      // An empty file loads as null, so an empty ordered map is used instead; this gives the
      // accessors a map to fill and gives dump a map to write.
      this.raw = loaded == null ? new LinkedHashMap<>() : loaded;
    }
  }

  public static MuleAgentYaml newInstance(File descriptor) throws IOException {
    return new MuleAgentYaml(descriptor);
  }

  public static MuleAgentYaml newInstance(File confFolder, String name) throws IOException {
    return new MuleAgentYaml(new File(confFolder, name));
  }

  /**
   * Returns the live map rather than a copy, so changes made through it are written by the next
   * dump.
   */
  public Map getRaw() {
    return raw;
  }

  /** Replaces the content with the given one and writes it. */
  @SuppressWarnings("unchecked")
  public void dumpUpdate(Map configuration) throws IOException {
    // The given map becomes the one that every accessor uses afterwards.
    this.raw = configuration;
    dump();
  }

  public void dump() throws IOException {
    yaml.dumpSafe(raw, descriptor.toPath());
  }

  public String getConsoleUri() {
    // Throws ClassCastException when consoleUri holds a non-string value. Reading also adds any
    // missing sections to raw, and a later dump writes them.
    return (String) section(TRANSPORTS, WEBSOCKET_TRANSPORT).get(CONSOLE_URI);
  }

  public void setConsoleUri(String consoleUri) {
    section(TRANSPORTS, WEBSOCKET_TRANSPORT).put(CONSOLE_URI, consoleUri);
  }

  public String getEndpoint() {
    return (String) section(GLOBAL_CONFIGURATION, AUTHENTICATION_PROXY).get(ENDPOINT);
  }

  public void setEndpoint(String endpoint) {
    section(GLOBAL_CONFIGURATION, AUTHENTICATION_PROXY).put(ENDPOINT, endpoint);
  }

  public String getKeyStorePassword() {
    Object value = section(GLOBAL_CONFIGURATION, SECURITY).get(KEYSTORE_PASSWORD);
    // A value that is not a string, such as the number 123456, comes back as its text "123456".
    return value == null ? null : String.valueOf(value);
  }

  public boolean isOnPrem() {
    Object environment = raw.get(ENVIRONMENT);
    // A missing environment key gives false, and the comparison ignores case.
    return environment != null && RuntimeEnvironment.ON_PREM.getValue().equalsIgnoreCase(String.valueOf(environment));
  }

  /** The nested map at the path, created when absent. */
  @SuppressWarnings("unchecked")
  private Map<String, Object> section(String... path) {
    Map<String, Object> current = raw;
    for (String key : path) {
      Object child = current.get(key);
      // A missing key or a non-map value is replaced by a new map. For example, on an empty raw
      // the path transports, websocket.transport leaves {transports: {websocket.transport: {}}}.
      if (!(child instanceof Map)) {
        child = new LinkedHashMap<String, Object>();
        current.put(key, child);
      }
      current = (Map<String, Object>) child;
    }
    return current;
  }
}
