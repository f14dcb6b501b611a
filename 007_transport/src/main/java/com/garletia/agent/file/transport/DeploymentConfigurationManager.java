/*
 * Builds, parses and applies one component's deployment configuration through
 * AdministrationService. Callers create it with newInstace, then chain addComponentId,
 * addConfiguration and addAdministrationService, then call parse and then update. parse turns the
 * raw map into an ApplicationConfiguration stored under the component id and records its
 * application name. update sends every stored entry, together with that name, back to the service.
 * Both calls return immediately when the supplied map was null. restartService switches the
 * component off and back on.
 */
package com.garletia.agent.file.transport;

import com.garletia.agent.configuration.ApplicationConfiguration;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.exception.ComponentOperationException;
import com.garletia.agent.exception.InvalidConfigurationException;
import com.garletia.agent.exception.NoSuchComponentException;
import com.garletia.agent.services.AdministrationService;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeploymentConfigurationManager {

  private static final Logger LOGGER = LogManager.getLogger(DeploymentConfigurationManager.class);

  private String componentId;
  /**
   * Stays null until addConfiguration runs, so parse and update need addConfiguration to have been
   * called first. An Optional.empty value means a null map was given.
   */
  private Optional<Map<String, Map<Object, Object>>> configuration;
  private AdministrationService administrationService;
  /**
   * Keyed by component id. parse adds at most one entry, and a repeated parse with the same id
   * replaces it.
   */
  private Map<String, ApplicationConfiguration> parsedConfiguration = new HashMap<>();
  /**
   * Set only by a successful parse, so update run without parse passes null here but has no
   * entries to iterate.
   */
  private String applicationName;

  private DeploymentConfigurationManager() {

  }

  public static DeploymentConfigurationManager newInstace() {
    return new DeploymentConfigurationManager();
  }

  public DeploymentConfigurationManager addComponentId(String componentId) {
    this.componentId = componentId;
    return this;
  }

  public DeploymentConfigurationManager addConfiguration(
      Map<String, Map<Object, Object>> configuration) {
    this.configuration = Optional.ofNullable(configuration);
    return this;

  }

  public DeploymentConfigurationManager addAdministrationService(
      AdministrationService administrationService) {
    this.administrationService = administrationService;
    return this;
  }

  public DeploymentConfigurationManager parse()
      throws NoSuchComponentException, InvalidConfigurationException {
    if (!configuration.isPresent()) {
      return this;
    }

    try {
      ApplicationConfiguration applicationConfiguration = administrationService
          .parseApplicationConfiguration(componentId, configuration.get());

      applicationName = applicationConfiguration.getApplicationName();

      parsedConfiguration.put(componentId, applicationConfiguration);
      return this;
    } catch (NoSuchElementException e) {
      LOGGER.error("Component {} does not exist", componentId);
      throw new NoSuchComponentException(e.getMessage());
    } catch (NoSuchFieldException e) {
      String message =
          String.format("Component %s does not support deployment configuration", componentId);

      LOGGER.error(message);
      throw new InvalidConfigurationException(message);
    }
  }

  public DeploymentConfigurationManager update()
      throws NoSuchComponentException, NoSuchFieldException, ComponentOperationException {
    if (!configuration.isPresent()) {
      return this;
    }

    // The first missing component or unsupported field stops the loop and is rethrown. An
    // AgentEnableOperationException is only logged, and the remaining entries are still sent.
    for (Map.Entry<String, ApplicationConfiguration> entry : parsedConfiguration.entrySet()) {
      LOGGER.info("Parsing config for: {}", entry.getKey());
      try {
        administrationService.updateApplicationConfiguration(entry.getKey(), entry.getValue(),
            applicationName);
      } catch (NoSuchElementException e) {
        String message = String.format(
            "Invalid reference in configuration for application '%s': Component '%s' does not exist",
            applicationName, entry.getKey());

        LOGGER.warn(message);
        throw new NoSuchComponentException(message);
      } catch (NoSuchFieldException e) {
        String message = String.format(
            "Invalid reference in configuration for application '%s': Component '%s' does not allow dynamic application configuration",
            applicationName, entry.getKey());

        LOGGER.warn(message);
        // The rethrown exception carries the new message, not the caught one.
        throw new NoSuchFieldException(message);
      } catch (AgentEnableOperationException e) {

        LOGGER.error("Unable to update configuration for application: '{}' component: '{}'",
            applicationName, entry.getKey(), e);
      }
    }
    return this;
  }

  public void restartService() throws AgentEnableOperationException {
    // The order is disable then enable. If disabling throws, enabling is not attempted.
    administrationService.switchComponent(componentId, false);
    administrationService.switchComponent(componentId, true);
  }

  protected Optional<Map<String, Map<Object, Object>>> getConfiguration() {
    return configuration;
  }

  protected AdministrationService getAdministrationService() {
    return administrationService;
  }

  public Map<String, ApplicationConfiguration> getParsedConfiguration() {
    // Returns the field itself, so changes by the caller are seen by update.
    return parsedConfiguration;
  }

  String getComponentId() {
    return componentId;
  }

  String getApplicationName() {
    return applicationName;
  }
}
