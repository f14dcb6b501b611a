/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.module.artifact.api.classloader;

/** The class loader of a deployed artifact. */
public interface ArtifactClassLoader {

  ClassLoader getClassLoader();
}
