/*
 * Reports the agent's version strings from the manifest of the package that holds this class, as a
 * named singleton service.
 */
package com.garletia.agent.util;

import com.garletia.agent.services.AgentVersionService;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Implementation of {@link AgentVersionService}.
 * 
 */
@Named("internal.service.agent.version")
@Singleton
public class DefaultAgentVersionService implements AgentVersionService {


	// @formatter:off
	/**
	 * (non-Javadoc)
	 * @see com.garletia.agent.services.AgentVersionService#getSpecificationVersion()
	 * @inheritDoc
	 */
	// @formatter:on	
	@Override
	public String getSpecificationVersion() {
		// Reads the Specification-Version manifest attribute; this is null when the package has no
		// such entry.
		return getClass().getPackage().getSpecificationVersion();
	}

	// @formatter:off
	/**
	 * (non-Javadoc)
	 * @see com.garletia.agent.services.AgentVersionService#getImplementationVersion()
	 * @inheritDoc
	 */
	// @formatter:on	
	@Override
	public String getImplementationVersion() {
		// Reads the Implementation-Version manifest attribute, which is likewise null when it is
		// absent.
		return getClass().getPackage().getImplementationVersion();
		
	}
}
