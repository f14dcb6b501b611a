package com.garletia.agent.services;

import com.garletia.agent.domain.deployment.Domain;

import java.util.List;

/**
 * The domains of the runtime.
 */
public interface DomainService {

  List<Domain> listDomains();
}
