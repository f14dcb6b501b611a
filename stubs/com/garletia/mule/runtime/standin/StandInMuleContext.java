/* Stand-in for the integration runtime's implementation (a small host that loads the agent); not the real runtime. */
package com.garletia.mule.runtime.standin;

import org.mule.runtime.core.api.MuleContext;

/** The context of one application. */
public class StandInMuleContext implements MuleContext {

  private final StandInApplication application;

  StandInMuleContext(StandInApplication application) {
    this.application = application;
  }

  /** The application's name. */
  @Override
  public String getId() {
    return application.getArtifactName();
  }

  @Override
  public ClassLoader getExecutionClassLoader() {
    return application.getArtifactClassLoader().getClassLoader();
  }

  @Override
  public String toString() {
    return "MuleContext{" + getId() + "}";
  }
}
