/* Stand-in for the runtime's manifest: the runtime version it reports. */
package org.mule.runtime.core.api.config;

public class MuleManifest {

  public static final String VERSION_PROPERTY = "mule.runtime.version";

  private MuleManifest() {}

  /** The runtime version, from the mule.runtime.version system property (4.4.0 by default). */
  public static String getProductVersion() {
    return System.getProperty(VERSION_PROPERTY, "4.4.0");
  }
}
