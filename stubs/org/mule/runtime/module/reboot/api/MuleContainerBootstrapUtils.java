/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.module.reboot.api;

import java.io.File;

/** The container's folders, all under the mule.home system property. */
public class MuleContainerBootstrapUtils {

  public static File getMuleHome() {
    String home = System.getProperty("mule.home");
    return home == null ? null : new File(home);
  }

  public static File getMuleConfDir() {
    return new File(getMuleHome(), "conf");
  }

  public static File getMuleAppsDir() {
    return new File(getMuleHome(), "apps");
  }
}
