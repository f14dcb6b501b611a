/*
 * Resolves property values written as ${NAME} by extracting NAME and looking it up through an
 * injected EnvironmentVariableResolver. Callers are expected to call supports first, which
 * requires the configuration to be present and enabled and the value to start with the prefix and
 * end with the suffix. resolve does not repeat that check.
 */
package com.garletia.agent.services.application.properties.handlers;

import com.garletia.agent.services.application.properties.configuration.protocols.EnvironmentProtocolConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EnvironmentProtocolHandler implements ProtocolHandler {

  public static final String DEFAULT_PREFIX = "${";
  public static final String DEFAULT_SUFFIX = "}";

  private static final Logger LOGGER = LogManager.getLogger(EnvironmentProtocolHandler.class);

  private final EnvironmentProtocolConfiguration configuration;
  private final EnvironmentVariableResolver environmentVariableResolver;

  public EnvironmentProtocolHandler(EnvironmentProtocolConfiguration configuration, EnvironmentVariableResolver environmentVariableResolver) {
    this.configuration = configuration;
    this.environmentVariableResolver = environmentVariableResolver;
  }

  @Override
  public String resolve(String value) {
    // Takes the text between the first prefix and the last suffix, so "${DB_URL}" gives "DB_URL".
    String variableName =
        value.substring(
            value.indexOf(DEFAULT_PREFIX) + DEFAULT_PREFIX.length(), value.lastIndexOf(DEFAULT_SUFFIX));
    LOGGER.info("Looking value for environment variable {}", variableName);
    return environmentVariableResolver.resolve(variableName);
  }

  @Override
  public boolean supports(String value) {
    boolean enabled = isEnabled(configuration);
    return enabled && value.startsWith(DEFAULT_PREFIX) && value.endsWith(DEFAULT_SUFFIX);
  }

  private boolean isEnabled(EnvironmentProtocolConfiguration configuration) {
    // A null configuration counts as disabled, and the handler then supports no value.
    return configuration != null && configuration.isEnabled();
  }

  public interface EnvironmentVariableResolver {
    String resolve(String environmentVariableToResolve);
  }
}
