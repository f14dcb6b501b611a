/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.module.deployment.api;

/** Told once, when the deployment service has deployed what it found at startup. */
@FunctionalInterface
public interface StartupListener {

  void onAfterStartup();
}
