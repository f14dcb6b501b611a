/*
 * Implemented by components that must be handed the runtime's service repository.
 */
package com.garletia.agent.services.injector;

import org.mule.runtime.api.service.ServiceRepository;

public interface ServiceRepositoryAware {

  void setServiceRepository(ServiceRepository serviceRepository);
}
