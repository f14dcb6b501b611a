/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.api.artifact;

import java.util.Collection;
import java.util.Optional;

/** The objects of one deployed artifact, by name and by type. */
public interface Registry {

  /** The object registered under {@code name}, empty if there is none. */
  <T> Optional<T> lookupByName(String name);

  /** The one object of the given type, empty if there is none. */
  <T> Optional<T> lookupByType(Class<T> type);

  /** Every object of the given type (possibly none). */
  <T> Collection<T> lookupAllByType(Class<T> type);
}
