/*
 * Derives the runtime environments the agent runs in from the transport section and the top-level
 * environment value. The result is computed once, on the first call, and the cached array is
 * returned afterwards.
 */
package com.garletia.agent.configuration;

import com.garletia.agent.domain.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultRuntimeEnvironmentProvider implements RuntimeEnvironmentProvider {

  private final static Logger LOGGER = LogManager.getLogger(DefaultRuntimeEnvironmentProvider.class);
  private final String environment;
  private final Map transportConfiguration;
  /**
   * Null until the first getRuntimeEnvironment call, then holds the cached result.
   */
  private RuntimeEnvironment[] runningOn;
  static final String REST_TRANSPORT_CONFIG_KEY = "rest.agent.transport";
  static final String WEBSOCKET_TRANSPORT_CONFIG_KEY = "websocket.transport";
  static final String ENABLED_FIELD_NAME = "enabled";


  public DefaultRuntimeEnvironmentProvider(final Map transportConfiguration, final String environment) {
    this.transportConfiguration = transportConfiguration;
    this.environment = environment;
  }

  public RuntimeEnvironment[] getRuntimeEnvironment() {
    if (runningOn != null) {
      return runningOn;
    }

    List<RuntimeEnvironment> availableEnvironments = new ArrayList<>();
    try {
      Map websocketTransport = transportConfiguration != null? (Map) transportConfiguration.get(WEBSOCKET_TRANSPORT_CONFIG_KEY) : null;
      // Websocket counts as enabled when its section is non-empty and enabled is either absent or
      // true; a non-boolean enabled fails the cast and is only logged.
      if (websocketTransport != null && !websocketTransport.isEmpty() && (websocketTransport.get(ENABLED_FIELD_NAME) == null || websocketTransport.get(ENABLED_FIELD_NAME) != null && (boolean) websocketTransport.get(ENABLED_FIELD_NAME))) {
        // ON_PREM when environment matches its value ignoring case; any other value, or a blank
        // one, means RUNTIME_MANAGER.
        if (StringUtils.isNotBlank(environment) && environment.equalsIgnoreCase(RuntimeEnvironment.ON_PREM.getValue())) {
          availableEnvironments.add(RuntimeEnvironment.ON_PREM);
        } else {
          availableEnvironments.add(RuntimeEnvironment.RUNTIME_MANAGER);
        }
      }
    } catch (Exception e) {
      LOGGER.error("Couldn't retrieve the runtime environment. Error: {}", e.getMessage());
      LOGGER.debug("Error Stack:", e);
    }

    try {
      Map restTransport = transportConfiguration != null ? (Map) transportConfiguration.get(REST_TRANSPORT_CONFIG_KEY) : null;
      // STANDALONE is added as a fallback when the websocket check added nothing, or alongside it
      // when the rest section sets enabled to true; unlike websocket, an absent enabled does not
      // count. Example: websocket enabled, a blank environment and rest enabled: true give
      // [RUNTIME_MANAGER, STANDALONE].
      if (availableEnvironments.isEmpty() || (restTransport != null && !restTransport.isEmpty() && restTransport.get(ENABLED_FIELD_NAME) != null && (boolean) restTransport.get(ENABLED_FIELD_NAME))) {
        availableEnvironments.add(RuntimeEnvironment.STANDALONE);
      }
    } catch (Exception e) {
      LOGGER.info("Couldn't retrieve the Standalone runtime environment. Error: {}", e.getMessage());
      LOGGER.debug("Error Stack:", e);
    }

    runningOn = availableEnvironments.toArray(new RuntimeEnvironment[0]);
    return runningOn;
  }

}
