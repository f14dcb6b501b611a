package com.garletia.agent.configuration.verifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * It's an algorithm that check all the configured components ( raml ) has an implementation.
 *
 */
public class ConfiguredComponentsNotLoadedVerifier implements VerifierAlgorithm {

    /**
     * It checks that all the component from the configured list has an implementation. This verifier is to detect
     * errors related with missing jars.
     *
     * @param configured information retrieve from the raml descriptor with <code>key</code> the component name and a
     *                   <code>value</code> the configuration of the component.
     * @param loaded     information loaded reading all the jars <code>key</code> the component name and a
     *                   <code>value</code> an object reference to an instance
     * @return implemented algorithm result list of errors found, if none it returns an empty list.
     */
    @Override
    public List<String> verify(@NotNull Map configured, @NotNull Map<String, Object> loaded) {
        ArrayList<String> errors = new ArrayList<>();
        // Only configured-but-not-loaded components are reported. Loaded components missing from
        // the descriptor produce no error.
        for (Object key : configured.keySet()) {
            // containsKey is required because ConfigurationVerifier stores null values, so get
            // would report every component as missing.
            if (!loaded.containsKey(key)) {
                // The ${...} placeholders are literal text and are not expanded here.
                errors.add("The component '" + key + "' is configured on your ${MULE_AGENT_DESCRIPTOR}" +
                                   " descriptor file, but the required jars aren't present on your ${MULE_AGENT_PLUGIN_LIB}" +
                                   " folder.");
            }
        }
        return errors;
    }

}
