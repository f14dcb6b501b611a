/*
 * Holds the option names, short letters, help texts and defaults that the certificate renewer
 * statically imports to build and read its command line.
 */
package com.garletia.agent.certificate;

public final class CommandLineOptionsConstants {
  /**
   * The value is split on "---" and must yield two parts whose first parses as a UUID, else
   * renewal exits with 1.
   */
  public static final String TOKEN_LONG = "hybrid";
  public static final String TOKEN_SHORT = "H";

  public static final String FIPS_LONG = "fips";

  public static final String USERNAME_LONG = "username";
  public static final String USERNAME_SHORT = "u";
  public static final String USERNAME_DESC = "Anypoint Platform username";

  public static final String PASSWORD_LONG = "password";
  public static final String PASSWORD_SHORT = "p";
  public static final String PASSWORD_DESC = "Anypoint Platform password";

  /**
   * Values run host, port, user, password; a proxy needs host and port, credentials need all four.
   */
  public static final String PROXY_LONG = "proxy";
  public static final String PROXY_SHORT = "P";
  public static final String PROXY_DESC = "Proxy configuration";

  public static final String REGION_LONG = "region";
  public static final String REGION_SHORT = "r";
  public static final String REGION_DESC = "Anypoint Platform region";

  public static final String ENVIRONMENT_LONG = "environment";

  public static final String HELP_LONG = "help";
  public static final String HELP_SHORT = "h";
  public static final String HELP_DESC = "help";

  /**
   * Used only when no region is given, so "prod.properties" is loaded from the classpath.
   */
  public static final String DEFAULT_ENVIRONMENT = "prod";
  public static final int FORMATTER_WIDTH = 160;

  private CommandLineOptionsConstants() {}
}
