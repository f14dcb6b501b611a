/* Stand-in for the integration runtime's implementation (a small host that loads the agent); not the real runtime. */
package com.garletia.mule.runtime.standin;

import java.util.List;

import org.mule.runtime.api.service.Service;
import org.mule.runtime.api.service.ServiceRepository;

/** The services the runtime offers to its extensions. */
public class StandInServiceRepository implements ServiceRepository {

  private final List<Service> services;

  public StandInServiceRepository(List<Service> services) {
    this.services = List.copyOf(services);
  }

  @Override
  public List<Service> getServices() {
    return services;
  }
}
