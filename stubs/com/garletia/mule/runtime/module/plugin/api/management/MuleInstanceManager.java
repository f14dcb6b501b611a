/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package com.garletia.mule.runtime.module.plugin.api.management;

public interface MuleInstanceManager {

  void stop(int exitCode);

  void restart();
}
