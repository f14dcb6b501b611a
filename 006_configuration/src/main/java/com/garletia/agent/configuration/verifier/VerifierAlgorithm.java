package com.garletia.agent.configuration.verifier;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * It's an algorithm that check that some hints about the agent configuration are present
 */
public interface VerifierAlgorithm {

    /**
     *
     * It executes the algorithm configuration hints to check
     *
     * @param configured information retrieve from the raml descriptor with <code>key</code> the component name and a
     *                   <code>value</code> the configuration of the component.
     * @param loaded     information loaded reading all the jars <code>key</code> the component name and a
     *                   <code>value</code> an object reference to an instance
     * @return implemented algorithm result list of errors found, if none it returns an empty list.
     */
    List<String> verify(@NotNull Map configured, @NotNull Map<String, Object> loaded);
}
