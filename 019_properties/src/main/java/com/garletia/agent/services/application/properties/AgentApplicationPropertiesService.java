/*
 * Builds a Properties set for a named application in two layers: values loaded by the directory
 * handler form the base, then that application's configured entries overwrite them. Each
 * configured value is resolved by the first protocol handler in the list that accepts it, and the
 * plain pass-through handler is the fallback. doStart must run before lookups, because it creates
 * the file, environment and directory handlers from the supported-protocol settings. Before
 * doStart the handler list is empty and the directory handler is null, so values come back
 * unchanged. Directory and per-property failures are logged, not thrown.
 */
package com.garletia.agent.services.application.properties;

import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.ConfigurationLevel;
import com.garletia.agent.configuration.Type;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.ConfigurableAgentService;
import com.garletia.agent.services.application.properties.configuration.SupportedProtocolsConfiguration;
import com.garletia.agent.services.application.properties.configuration.protocols.FileProtocolConfiguration;
import com.garletia.agent.services.application.properties.handlers.DirectoryProtocolHandler;
import com.garletia.agent.services.application.properties.handlers.EnvironmentProtocolHandler;
import com.garletia.agent.services.application.properties.handlers.FileProtocolHandler;
import com.garletia.agent.services.application.properties.handlers.ProtocolHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Named("mule.agent.application.properties.service")
@Singleton
public class AgentApplicationPropertiesService extends ConfigurableAgentService {

    private static final Logger LOGGER = LogManager.getLogger(AgentApplicationPropertiesService.class);

    private static final ProtocolHandler PLAIN_VALUE_HANDLER = new PlainValueProtocolHandler();
    /**
     * Handed to the environment handler; the no-argument constructor binds it to System::getenv,
     * while the other constructor lets a caller supply its own lookup.
     */
    private final EnvironmentProtocolHandler.EnvironmentVariableResolver environmentVariableResolver;

    @Configurable(type = Type.DYNAMIC, value = "[]", level = ConfigurationLevel.APPLICATION)
    private ApplicationPropertiesConfiguration[] applicationPropertiesConfigurations;
    @Configurable
    private FileProtocolConfiguration fileProtocolConfiguration;
    @Configurable("{}")
    private SupportedProtocolsConfiguration supportedProtocols;

    /**
     * Replaced in doStart; order matters because getProtocolHandler returns the first handler
     * whose supports accepts the value, so the file handler is asked before the environment
     * handler.
     */
    private List<ProtocolHandler> protocolHandlers = Collections.emptyList();
    private DirectoryProtocolHandler directoryProtocolHandler;

    public AgentApplicationPropertiesService() {
        this(System::getenv);
    }

    public AgentApplicationPropertiesService(EnvironmentProtocolHandler.EnvironmentVariableResolver environmentVariableResolver) {
        this.environmentVariableResolver = environmentVariableResolver;
    }

    public Properties getPropertiesForApplication(String applicationName) {
        Properties properties = new Properties();

        // Load properties from directory first (base layer)
        if (directoryProtocolHandler != null) {
            try {
                Properties directoryProperties = directoryProtocolHandler.loadPropertiesFromDirectory();
                if (directoryProperties != null && !directoryProperties.isEmpty()) {
                    properties.putAll(directoryProperties);
                }
            } catch (Exception e) {
                LOGGER.error("Error loading directory properties for application {}: {}", applicationName, e.getMessage(), e);
            }
        }

        // Then load properties from configuration (these override directory values)
        for (ApplicationPropertiesConfiguration applicationPropertiesConfiguration : applicationPropertiesConfigurations) {
            if (applicationPropertiesConfiguration.getApplicationName().equals(applicationName)) {

                for (Map.Entry<String, String> property : applicationPropertiesConfiguration.getProperties().entrySet()) {
                    try {
                        // getProtocolHandler always returns a handler, falling back to the plain
                        // one, so the null guard in processProperty does not trigger from this
                        // call.
                        processProperty(getProtocolHandler(property.getValue()), properties, property);
                    } catch (Exception e) {
                        LOGGER.error("Could not load property {} from file for application: {}", property.getKey(), applicationName, e);
                    }
                }

                return properties;
            }
        }

        LOGGER.debug("No configuration found for application: {}", applicationName);

        return properties;
    }

    @Override
    protected void doStart() {
        protocolHandlers = new ArrayList<>();
        // When supportedProtocols is null, each handler is given null for its protocol settings.
        protocolHandlers.add(new FileProtocolHandler(fileProtocolConfiguration, supportedProtocols != null ? supportedProtocols.getFile() : null));
        protocolHandlers.add(new EnvironmentProtocolHandler(supportedProtocols != null ? supportedProtocols.getEnv() : null, environmentVariableResolver));
        // Kept outside protocolHandlers because it yields a whole Properties set for the base
        // layer rather than resolving single values.
        directoryProtocolHandler = new DirectoryProtocolHandler(supportedProtocols != null ? supportedProtocols.getDirectory() : null);
    }

    @Override
    protected void doStop() {

    }

    @Override
    public List<InternalMessageHandler> getInternalHandlers() {
        return new ArrayList<>();
    }

    private void processProperty(ProtocolHandler protocolHandler, Properties properties, Map.Entry<String, String> property) throws Exception {
        if (protocolHandler == null) {
            return;
        }

        final String key = property.getKey();
        final String value = property.getValue();
        try {
            // Properties is a Hashtable, so put throws NullPointerException on a null value; a
            // handler returning null therefore lands in the catch.
            properties.put(key, protocolHandler.resolve(value));
        } catch (NullPointerException ex) {
            // Only the environment handler's null is tolerated: a warning is logged and the key
            // keeps its directory value or stays absent. Any other handler's exception reaches the
            // caller's per-property catch, which logs an error.
            if (!(protocolHandler instanceof EnvironmentProtocolHandler)) {
                throw ex;
            }
            LOGGER.warn(String.format("Unable to find value of environment variable %s", value));
        }
    }

    private ProtocolHandler getProtocolHandler(String value) {
        for (ProtocolHandler handler : protocolHandlers) {
            if (handler.supports(value)) {
                return handler;
            }
        }

        // Fallback whose supports accepts every value and whose resolve returns it unchanged, so
        // unmatched values pass through as-is.
        return PLAIN_VALUE_HANDLER;
    }

    private static class PlainValueProtocolHandler implements ProtocolHandler {

        @Override
        public String resolve(String value) {
            return value;
        }

        @Override
        public boolean supports(String value) {
            return true;
        }
    }
}
