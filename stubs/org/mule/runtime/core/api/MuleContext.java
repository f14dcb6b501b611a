/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.core.api;

/** The running context of one deployed application. */
public interface MuleContext {

  /** A unique id of this context. */
  String getId();

  /** The class loader the application's code runs with. */
  ClassLoader getExecutionClassLoader();
}
