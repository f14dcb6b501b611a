/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.api.component.location;

/** Where a component sits in an application's configuration. */
public interface ComponentLocation {

  /** The name of the flow (or other top-level element) that holds the component. */
  String getRootContainerName();
}
