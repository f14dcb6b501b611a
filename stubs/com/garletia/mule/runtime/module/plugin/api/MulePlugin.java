/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package com.garletia.mule.runtime.module.plugin.api;

import java.io.File;

import org.mule.runtime.api.lifecycle.Lifecycle;

/** A core extension that the container creates with its no-argument constructor. */
public interface MulePlugin extends Lifecycle {

  void setWorkingDirectory(File workingDirectory);

  boolean isDisabledOnEnvironment();
}
