/*
 * Checks the handler configuration against the components that were actually registered, and
 * returns readable error messages. Callers register verifier algorithms and component names first,
 * then call getConfigurationErrors, which runs each algorithm in insertion order on the same
 * configured and loaded maps and concatenates their messages.
 */
package com.garletia.agent.configuration;

import com.garletia.agent.configuration.verifiers.VerifierAlgorithm;
import com.garletia.agent.handlers.InternalMessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationVerifier {

  public static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationVerifier.class);

  /**
   * Raw map of configured handlers, passed to every verifier as given; only its keys are compared
   * with the loaded names.
   */
  private final Map configured;
  private final Map<String, Object> loaded;
  private final List<VerifierAlgorithm> verifierAlgorithms;

  public ConfigurationVerifier(Map configuredHandlers) {
    this.configured = configuredHandlers;
    this.loaded = new HashMap<>();
    this.verifierAlgorithms = new ArrayList<>();
  }

  public void addVerificationAlgorithm(@NotNull VerifierAlgorithm algorithm) {
    // Uses equals, so re-adding an equal algorithm is ignored and it runs only once per check.
    if (this.verifierAlgorithms.contains(algorithm)) {
      return;
    }
    this.verifierAlgorithms.add(algorithm);
  }

  public synchronized boolean addComponent(@NotNull String componentName, @NotNull Class clazz) {
    if (!(InternalMessageHandler.class.isAssignableFrom(clazz))) {
      return false;
    }
    // The value stays null because verifiers test key presence only; re-adding a name just
    // overwrites it.
    this.loaded.put(componentName, null);
    return true;
  }

  public List<String> getConfigurationErrors() {
    List<String> configurationErrors = new ArrayList<>();
    for (VerifierAlgorithm algorithm : this.verifierAlgorithms) {
      try {
        configurationErrors.addAll(algorithm.verify(this.configured, this.loaded));
      } catch (Exception ex) {
        LOGGER.error("There was an error verifying the configuration using: " + algorithm.getClass(), ex);
      }
    }
    return configurationErrors;
  }
}
