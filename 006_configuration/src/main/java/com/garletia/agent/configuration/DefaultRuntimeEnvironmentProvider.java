package com.garletia.agent.configuration;

import com.garletia.agent.domain.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Derives the runtime environments from the transports section. The result is computed once and
 * the same array is returned on every later call.
 */
public class DefaultRuntimeEnvironmentProvider implements RuntimeEnvironmentProvider {

    private static final Logger LOGGER = LogManager.getLogger(DefaultRuntimeEnvironmentProvider.class);
    static final String REST_TRANSPORT_CONFIG_KEY = "rest.agent.transport";
    static final String WEBSOCKET_TRANSPORT_CONFIG_KEY = "websocket.transport";
    static final String ENABLED_FIELD_NAME = "enabled";

    private final String environment;
    private final Map transportConfiguration;
    private RuntimeEnvironment[] runningOn;

    public DefaultRuntimeEnvironmentProvider(Map transportConfiguration, String environment) {
        this.transportConfiguration = transportConfiguration;
        this.environment = environment;
    }

    @Override
    public RuntimeEnvironment[] getRuntimeEnvironment() {

        if (runningOn != null) {
            return runningOn;
        }

        List<RuntimeEnvironment> availableEnvironments = new ArrayList<>();

        try {

            Map websocketTransport = transportConfiguration != null ? (Map) transportConfiguration.get(WEBSOCKET_TRANSPORT_CONFIG_KEY) : null;

            // The websocket transport counts as enabled when its section is non-empty and
            // "enabled" is absent or true. A non-boolean "enabled" throws ClassCastException,
            // which is caught below, so no websocket environment is added.
            if (websocketTransport != null && !websocketTransport.isEmpty() &&  //the transport is enabled by default if no enabled flag is provided
                    (websocketTransport.get(ENABLED_FIELD_NAME) == null //or if it's provided and is true
                            || (websocketTransport.get(ENABLED_FIELD_NAME) != null && (boolean)websocketTransport.get(ENABLED_FIELD_NAME)))) {

                // This is a case-insensitive match on ON_PREM's value. A blank or any other
                // environment gives RUNTIME_MANAGER.
                if(StringUtils.isNotBlank(environment) && environment.equalsIgnoreCase(RuntimeEnvironment.ON_PREM.getValue())) {
                    availableEnvironments.add(RuntimeEnvironment.ON_PREM);
                } else {
                    availableEnvironments.add(RuntimeEnvironment.RUNTIME_MANAGER);
                }
            }

        } catch (Exception e) {
            LOGGER.info("Couldn't retrieve the runtime environment. Error: {}", e.getMessage());
            LOGGER.debug("Error Stack:", e);
        }

        //standalone when the rest transport is explicitly enabled or when no other environment was found
        try {

            Map restTransport = transportConfiguration != null ? (Map) transportConfiguration.get(REST_TRANSPORT_CONFIG_KEY) : null;

            // && binds tighter than ||, so this reads as (nothing found yet) or (rest has "enabled"
            // true). Rest needs an explicit true. For example, on-prem websocket plus rest
            // enabled gives [ON_PREM, STANDALONE], and no transports gives [STANDALONE].
            if (availableEnvironments.isEmpty() || restTransport != null && !restTransport.isEmpty() && restTransport.get(ENABLED_FIELD_NAME) != null &&
                    (boolean) restTransport.get(ENABLED_FIELD_NAME)) {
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
