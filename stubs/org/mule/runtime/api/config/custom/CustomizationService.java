/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.api.config.custom;

/** Handed to deployment listeners when an artifact is created, before it is initialised. */
public interface CustomizationService {
}
