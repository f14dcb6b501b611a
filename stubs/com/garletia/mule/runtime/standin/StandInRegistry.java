/* Stand-in for the integration runtime's implementation (a small host that loads the agent); not the real runtime. */
package com.garletia.mule.runtime.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.artifact.Registry;

/** The objects of one application, in registration order. */
public class StandInRegistry implements Registry {

  private final Map<String, Object> objects = new LinkedHashMap<>();

  /** Registers (or replaces) an object under a name. */
  public synchronized void registerObject(String name, Object object) {
    objects.put(name, object);
  }

  public synchronized void unregisterObject(String name) {
    objects.remove(name);
  }

  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T> Optional<T> lookupByName(String name) {
    return Optional.ofNullable((T) objects.get(name));
  }

  @Override
  public <T> Optional<T> lookupByType(Class<T> type) {
    Collection<T> all = lookupAllByType(type);
    return all.isEmpty() ? Optional.empty() : Optional.of(all.iterator().next());
  }

  @Override
  public synchronized <T> Collection<T> lookupAllByType(Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Object object : objects.values()) {
      if (type.isInstance(object)) {
        found.add(type.cast(object));
      }
    }
    return found;
  }
}
