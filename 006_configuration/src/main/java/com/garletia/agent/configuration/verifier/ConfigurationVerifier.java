package com.garletia.agent.configuration.verifier;

import com.garletia.agent.handlers.InternalMessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * It's an object that checks several configuration hints after the agent was initialized, those hints are represented by
 * any {@link VerifierAlgorithm}. To add a verification algorithm call
 * {@link ConfigurationVerifier#addVerificationAlgorithm(VerifierAlgorithm)}, to add a new component to the parser
 * call {@link ConfigurationVerifier#addComponent(String, Class)}
 *
 * @see ConfigurationVerifier#addVerificationAlgorithm(VerifierAlgorithm)
 * @see ConfigurationVerifier#addComponent(String, Class)
 */
public class ConfigurationVerifier {

    public static final Logger LOGGER = LogManager.getLogger(ConfigurationVerifier.class);

    /**
     * Raw map keyed by component name from the descriptor. It is handed to every algorithm as is.
     */
    private final Map configured;
    private final Map<String, Object> loaded;
    private final List<VerifierAlgorithm> verifierAlgorithms;

    /**
     * Create a new instance
     *
     * @param configuredHandlers it's the information retrieve from the raml descriptor with the attached configuration
     *                           for every component
     */
    public ConfigurationVerifier(Map configuredHandlers) {
        this.configured = configuredHandlers;
        this.loaded = new HashMap<>();
        this.verifierAlgorithms = new ArrayList<>();
    }

    /**
     * Adds an algorithm that checks a configuration hint
     *
     * @param algorithm algorithm that checks a configuration hint
     */
    public void addVerificationAlgorithm(@NotNull VerifierAlgorithm algorithm) {
        // Duplicates by equals are ignored. Unlike addComponent, this method is not synchronized.
        if (verifierAlgorithms.contains(algorithm)) {
            return;
        }
        verifierAlgorithms.add(algorithm);

    }

    /**
     * It adds a component to the load list
     *
     * @param componentName component name
     * @param clazz         class that implements the component
     * @return <code>true</code> if the component was added
     */
    public synchronized boolean addComponent(@NotNull String componentName, @NotNull Class clazz) {
        // Classes that don't implement InternalMessageHandler are never recorded. A configured
        // component backed by such a class is later reported as not loaded.
        if (!InternalMessageHandler.class.isAssignableFrom(clazz)) {
            return false;
        }
        // Only the name matters, and the value is always null. Verifiers must test keys with
        // containsKey, not get. Adding the same name twice is harmless.
        loaded.put(componentName, null);
        return true;
    }

    /**
     * It executes all the algorithm and return all the errors found
     *
     * @return list of errors found during the verification
     */
    public List<String> getConfigurationErrors() {
        List<String> configurationErrors = new ArrayList<>();
        for (VerifierAlgorithm algorithm : verifierAlgorithms) {
            try {
                // Both maps are passed directly, so an algorithm sees later changes and could
                // modify them.
                configurationErrors.addAll(algorithm.verify(configured, loaded));
            }
            catch (Exception ex) {
                // A failing algorithm is logged and skipped, and its errors are lost. The
                // remaining algorithms still run.
                LOGGER.error("There was an error verifying the configuration using: " + algorithm.getClass(), ex);
            }
        }
        // The list is empty when no algorithm is registered or none finds an error.
        return configurationErrors;
    }
}
