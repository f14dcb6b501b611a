/*
 * Turns an application's deployment descriptor into per-component configuration and then applies
 * it through the administration service. Callers chain create, from, using, parse and update in
 * that order. from must run before parse or update, because both read the Optional it sets. parse
 * fills parsedConfiguration, and update reads only that map, so update does nothing if parse never
 * ran. A null descriptor makes both steps return at once.
 */
package com.garletia.agent.services.application;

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

  private String applicationName;

  /**
   * Holds null until from runs, and is empty when from received a null descriptor.
   */
  private Optional<Map<String, Map>> configuration;

  private AdministrationService administrationService;

  /**
   * Maps component id to its parsed configuration. It is never cleared, so a second parse
   * overwrites matching ids and keeps the rest. Being a HashMap, it gives update no set order.
   */
  private Map<String, ApplicationConfiguration> parsedConfiguration = new HashMap<>();

  private DeploymentConfigurationManager() {
  };

  /**
   * Creates a new DeploymentConfigurationManager
   * 
   * @return new DeploymentConfiguration manager
   */
  public static DeploymentConfigurationManager create() {
    return new DeploymentConfigurationManager();
  }

  /**
   * Configures the deployment parameters
   * 
   * @param applicationName Name of the application being deployed
   * @param configuration Application deployment descriptor
   * @return This DeploymentConfigurationManager
   */
  public DeploymentConfigurationManager from(String applicationName, Map<String, Map> configuration) {
    this.applicationName = applicationName;
    this.configuration = Optional.ofNullable(configuration);
    return this;
  }

  /**
   * Required to perform actual parsing of descriptor which have access to other services
   * 
   * @param administrationService Instance to administration service to query component related data
   * @return This DeploymentConfigurationManager
   */
  public DeploymentConfigurationManager using(AdministrationService administrationService) {
    this.administrationService = administrationService;
    return this;
  }

  /**
   * Parses each descriptor entry, keyed by component id, through the administration service and
   * stores the result. It stops at the first failure, and entries parsed before that failure stay
   * in the map.
   */
  public DeploymentConfigurationManager parse() throws NoSuchComponentException, InvalidConfigurationException {
    if (!this.configuration.isPresent()) {
      return this;
    }

    for (Map.Entry<String, Map> entry : this.configuration.get().entrySet()) {
      String componentId = entry.getKey();
      Map configurationAsMap = entry.getValue();
      try {
        ApplicationConfiguration applicationConfiguration =
            administrationService.parseApplicationConfiguration(componentId, configurationAsMap);
        parsedConfiguration.put(componentId, applicationConfiguration);
      } catch (NoSuchElementException e) {
        LOGGER.error("Component {} does not exist", componentId);
        // A missing component keeps the underlying exception's message. A component that rejects
        // configuration gets the formatted message instead.
        throw new NoSuchComponentException(e.getMessage());
      } catch (NoSuchFieldException e) {
        String message = String.format("Component %s does not support deployment configuration", componentId);
        LOGGER.error(message);
        throw new InvalidConfigurationException(message);
      }
    }

    return this;
  }

  public void update() throws NoSuchComponentException, NoSuchFieldException, ComponentOperationException {

    if (!this.configuration.isPresent()) {
      return;
    }

    // Walks the parsed map rather than the raw descriptor, so only successfully parsed components
    // are updated.
    for (Map.Entry<String, ApplicationConfiguration> entry : parsedConfiguration.entrySet()) {
      String componentId = entry.getKey();
      ApplicationConfiguration configuration = entry.getValue();
      LOGGER.info("Parsing config for: " + entry.getKey());

      try {
        administrationService.updateApplicationConfiguration(componentId, configuration, applicationName);
      } catch (NoSuchElementException e) {
        String message =
            String.format(
                "Invalid reference in configuration for application '%s': Component '%s' does not exist",
                applicationName, componentId);
        LOGGER.warn(message);
        throw new NoSuchComponentException(message);
      } catch (NoSuchFieldException e) {
        String message =
            String.format(
                "Invalid reference in configuration for application '%s': Component '%s' does not allow dynamic application configuration",
                applicationName, componentId);
        LOGGER.warn(message);
        throw new NoSuchFieldException(message);
      } catch (AgentEnableOperationException e) {
        LOGGER.error("Unable to update configuration for application: '{}' component: '{}'", applicationName,
                     entry.getKey(), e);
      }
    }
  }

  protected String getApplicationName() {
    return applicationName;
  }

  protected Optional<Map<String, Map>> getConfiguration() {
    return configuration;
  }

  protected AdministrationService getAdministrationService() {
    return administrationService;
  }

  protected Map<String, ApplicationConfiguration> getParsedConfiguration() {
    // Returns the live map, not a copy, so a caller's changes alter what update applies.
    return parsedConfiguration;
  }


}
