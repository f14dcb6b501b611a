package com.garletia.agent.installer;

/**
 * A platform address and where it came from, so that the addresses given on the command line are
 * not replaced by the ones the platform answers.
 */
public final class PlatformUrl {

  public enum PlatformUrlSource {
    COMMAND_LINE, PROPERTY_FILE, SERVICE, NONE
  }

  private final String url;
  private final PlatformUrlSource source;

  private PlatformUrl(String url, PlatformUrlSource source) {
    this.url = url;
    this.source = source;
  }

  public static PlatformUrl empty() {
    return new PlatformUrl(null, PlatformUrlSource.NONE);
  }

  public static PlatformUrl fromCommandLine(String url) {
    return new PlatformUrl(url, PlatformUrlSource.COMMAND_LINE);
  }

  public static PlatformUrl fromPropertyFile(String url) {
    return new PlatformUrl(url, PlatformUrlSource.PROPERTY_FILE);
  }

  public static PlatformUrl fromService(String url) {
    return new PlatformUrl(url, PlatformUrlSource.SERVICE);
  }

  public String getUrl() {
    return url;
  }

  public PlatformUrlSource getSource() {
    return source;
  }

  @Override
  public String toString() {
    return url + " (" + source + ")";
  }
}
