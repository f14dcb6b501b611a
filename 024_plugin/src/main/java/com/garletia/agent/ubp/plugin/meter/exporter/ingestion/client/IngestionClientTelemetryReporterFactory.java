/*
 * Lazily builds one shared TelemetryReporter and caches it in a static field, so only the first
 * call's configuration is used and later calls return the cached reporter. The build runs with
 * this class's class loader as the context loader. It copies each ingestion-client attribute that
 * has a non-null value under its own key, and each resource attribute that has a non-null value
 * under a "telemetry.resource."-prefixed key, into one Properties object. That object and an empty
 * common-attribute map go to the builder, and a ConfigurationException from the builder is
 * rethrown wrapped in a RuntimeException.
 */
package com.garletia.agent.ubp.plugin.meter.exporter.ingestion.client;

import com.garletia.agent.ubp.plugin.utils.UbpPluginConstants;
import com.garletia.ingestion.telemetry.TelemetryReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.mule.metrics.exporter.config.api.MeterExporterConfiguration;
import org.mule.runtime.core.api.util.ClassUtils;

public class IngestionClientTelemetryReporterFactory
{
    private static final String RESOURCE_ATTRIBUTES_TEMPLATE = "%s.%s";
    /**
     * Stays null until a build succeeds; if the builder throws, nothing is assigned and the next
     * call tries to build again.
     */
    private static TelemetryReporter telemetryReporter;

    public static TelemetryReporter getTelemetryReporter(MeterExporterConfiguration configuration) throws RuntimeException
    {
        if (telemetryReporter == null)
        {
            telemetryReporter = ClassUtils.withContextClassLoader(IngestionClientTelemetryReporterFactory.class.getClassLoader(), () ->
            {
                Properties propertiesForReporter = new Properties();
                // Nothing is added to this map here, so the reporter is built with no common
                // data-point attributes.
                Map<String, Object> commonAttributesForReporter = new HashMap<>();
                UbpPluginConstants.getIngestionClientConfigurationAttributes().forEach(addIngestionClientConfigurationPropertiesIfNotNull(configuration, propertiesForReporter));
                UbpPluginConstants.resourceConfigurationAttributes().forEach(addKeyTelemetryReporterIfNotNull(configuration, propertiesForReporter));
                try
                {
                    return TelemetryReporter.builder().withProperties(propertiesForReporter).withCommonDataPointAttributes(commonAttributesForReporter).build();
                }
                catch (ConfigurationException e)
                {
                    throw new RuntimeException(e);
                }
            });
        }
        return telemetryReporter;
    }

    /**
     * Skips keys whose configured value is null, because Properties is a Hashtable and would throw
     * NullPointerException on a null value.
     */
    private static Consumer<String> addIngestionClientConfigurationPropertiesIfNotNull(MeterExporterConfiguration configuration,
                                                                                       Properties propertiesForReporter)
    {
        return key -> {
            String value = configuration.getStringValue(key);
            if (value != null)
            {
                propertiesForReporter.put(key, configuration.getStringValue(key));
            }
        };
    }

    private static Consumer<String> addKeyTelemetryReporterIfNotNull(MeterExporterConfiguration configuration,
                                                                     Properties propertiesForReporter)
    {
        return key ->
        {
            String value = configuration.getStringValue(key);
            if (value != null)
            {
                // Prefixes the key through the template, so a resource key "region" is stored as
                // "telemetry.resource.region".
                propertiesForReporter.put(String.format(RESOURCE_ATTRIBUTES_TEMPLATE, "telemetry.resource", key), value);
            }
        };
    }
}
