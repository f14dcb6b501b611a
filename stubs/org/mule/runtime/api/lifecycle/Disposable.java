/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.api.lifecycle;

public interface Disposable {

  void dispose();
}
