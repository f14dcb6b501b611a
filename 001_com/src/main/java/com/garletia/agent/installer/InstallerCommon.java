/*
 * Shared YAML templates and property keys for the installer descriptors and wrapper configuration.
 * The templates are format strings in which %n becomes the platform line separator and each %s is
 * filled positionally by the caller.
 */
package com.garletia.agent.installer;

public class InstallerCommon {

  /**
   * Five %s, in order: websocket enabled flag, console URI, keystore password, alias password and
   * auth endpoint. It ends indented inside globalConfiguration, so appended blocks must use
   * two-space keys.
   */
  public static final String HYBRID_DESCRIPTOR_TEMPLATE = "---%n" +
      "transports:%n" +
      "  rest.agent.transport:%n" +
      "    enabled: false%n" +
      "  websocket.transport:%n" +
      "    enabled: %s%n" +
      "    consoleUri: %s%n" +
      "    handshake:%n" +
      "      enabled: true%n" +
      "      body:%n" +
      "globalConfiguration:%n" +
      "  security:%n" +
      "    keyStorePassword: %s%n" +
      "    keyStoreAlias: agent%n" +
      "    keyStoreAliasPassword: %s%n" +
      "  authenticationProxy:%n" +
      "    endpoint: %s%n";

  /**
   * Two-space indentation nests this block under globalConfiguration when appended after the
   * hybrid template. The authentication template continues it at four spaces and is appended only
   * after it.
   */
  public static final String PROXY_CONFIG_TEMPLATE = "  proxyConfiguration:%n" +
      "    host: %s%n" +
      "    port: %s%n";
  public static final String PROXY_AUTHENTICATION_CONFIG_TEMPLATE = "    user: %s%n" +
      "    password: %s%n";

  public static final String ONPREM_REST_INSECURE_DESCRIPTOR_TEMPLATE =
      "---%n" +
      "transports:%n" +
      "  websocket.transport:%n" +
      "    enabled: false%n%n" +
      "  rest.agent.transport:%n" +
      "    port: 9999%n";

  /**
   * The %s must supply complete lines indented under restSecurity, such as DESCRIPTOR_LINE output.
   */
  public static final String ONPREM_REST_SECURE_DESCRIPTOR_TEMPLATE =
      "---%n" +
      "transports:%n" +
      "  websocket.transport:%n" +
      "    enabled: false%n%n" +
      "  rest.agent.transport:%n" +
      "    restSecurity:%n" +
      "%s" + // restSecurity settings
      "    port: 9999%n";

  public static final String DESCRIPTOR_FILE = "mule-agent.yml";


  /**
   * Six spaces place each key one level below restSecurity.
   */
  public static final String DESCRIPTOR_LINE = "      %s: %s%n";

  /**
   * Keys passed as wrapper Java additional properties by HybridInstaller.
   */
  public static final String GATEWAY_CLIENT_ID = "anypoint.platform.client_id";
  public static final String GATEWAY_CLIENT_SECRET = "anypoint.platform.client_secret";
  public static final String ANYPOINT_PLATFORM_BASE_URI = "anypoint.platform.base_uri";
  public static final String ANYPOINT_ANALYTICS_BASE_URI = "anypoint.platform.analytics_base_uri";
  public static final String GATEWAY_ONPREM_MODE = "anypoint.platform.on_prem";
  public static final String GATEWAY_ANALYTICS_ENABLED = "anypoint.platform.analytics_enabled";
}
