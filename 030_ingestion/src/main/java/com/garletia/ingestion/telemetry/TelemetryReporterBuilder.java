package com.garletia.ingestion.telemetry;

import com.garletia.ingestion.client.IngestionClientFactory;
import com.garletia.ingestion.client.TelemetryIngestionClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import lombok.NonNull;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.Validate;

/**
 * The TelemetryReporterBuilder class provides a fluent API for building a TelemetryReporter instance.
 * It allows configuration of properties, resource attributes, common data point attributes,
 * and even injecting a custom TelemetryIngestionClient.
 */
public class TelemetryReporterBuilder {

  /**
   * Either a client is injected or one is built from the properties, never both. The Validate
   * checks enforce this in both call orders.
   */
  private TelemetryIngestionClient telemetryIngestionClient;
  private final Properties properties = new Properties();
  /**
   * A later put replaces an earlier value for the same key. build() copies the map, so changes
   * made afterwards do not reach a reporter that was already built.
   */
  private final Map<String, Object> commonDataPointAttributes = new HashMap<>();
  private static final String ERROR_MSG_SET_PROP_WHEN_CLIENT_SET =
      "Cannot set properties when TelemetryIngestionClient is already set";
  private static final String ERROR_MSG_SET_RESOURCE_ATTRIBUTES_WHEN_CLIENT_SET =
      "Cannot set resource attributes when TelemetryIngestionClient is already set";

  TelemetryReporterBuilder() {
  }

  /**
   * Sets a property for the TelemetryReporter.
   * Cannot be called when a TelemetryIngestionClient has been set.
   *
   * @param key   the key of the property.
   * @param value the value of the property.
   * @return the builder instance.
   */
  public TelemetryReporterBuilder withProperty(@NonNull String key, @NonNull Object value) {
    // Validate.isTrue throws IllegalArgumentException when the condition is false.
    Validate.isTrue(telemetryIngestionClient == null, ERROR_MSG_SET_PROP_WHEN_CLIENT_SET);
    this.properties.put(key, value);
    return this;
  }

  /**
   * Sets all properties for the TelemetryReporter.
   * Cannot be called when a TelemetryIngestionClient has been set.
   *
   * @param properties the properties collection.
   * @return the builder instance.
   */
  public TelemetryReporterBuilder withProperties(@NonNull Properties properties) {
    Validate.isTrue(telemetryIngestionClient == null, ERROR_MSG_SET_PROP_WHEN_CLIENT_SET);
    this.properties.putAll(properties);
    return this;
  }

  /**
   * Sets a resource attribute for telemetry data.
   * Cannot be called when a TelemetryIngestionClient has been set.
   *
   * @param key   the attribute key.
   * @param value the attribute value.
   * @return the builder instance.
   */
  public TelemetryReporterBuilder withResourceAttribute(@NonNull String key, @NonNull String value) {
    Validate.isTrue(telemetryIngestionClient == null, ERROR_MSG_SET_RESOURCE_ATTRIBUTES_WHEN_CLIENT_SET);
    // Example: key "region" is stored as "telemetry.resource.region". Because it goes into the
    // same properties, withIngestionClient rejects it afterwards.
    this.properties.put(String.format("%s.%s", "telemetry.resource", key), value);
    return this;
  }

  /**
   * Sets all resource attributes for telemetry data.
   * Each entry is stored as a property prefixed with "telemetry.resource".
   * Cannot be called when a TelemetryIngestionClient has been set.
   *
   * @param resourceAttributes the resource attributes map.
   * @return the builder instance.
   */
  public TelemetryReporterBuilder withResourceAttributes(@NonNull Map<String, String> resourceAttributes) {
    Validate.isTrue(telemetryIngestionClient == null, ERROR_MSG_SET_RESOURCE_ATTRIBUTES_WHEN_CLIENT_SET);
    resourceAttributes.forEach((key, value) -> this.properties.put(
        String.format("%s.%s", "telemetry.resource", key), value));
    return this;
  }

  /**
   * Sets a common data point attribute.
   * This attribute will be added to the existing common attributes, which will be sent
   * as part of each telemetry data (metric) message.
   * The common attribute should contain dimension information common to the customers.
   * For example: org_id, org_name, geo, env_id, etc.
   *
   * @param key   the attribute key.
   * @param value the attribute value.
   * @return the builder instance.
   */
  public TelemetryReporterBuilder withCommonDataPointAttribute(@NonNull String key, @NonNull Object value) {
    // This is not guarded by the client check, so common attributes can be combined with an
    // injected client.
    this.commonDataPointAttributes.put(key, value);
    return this;
  }

  /**
   * Sets all common data point attributes.
   * This attribute map will be added to the existing common attributes, which will be sent
   * as part of each telemetry data (metric) message.
   * The attribute map should contain dimension information common to the customers.
   * For example: org_id, org_name, geo, env_id, etc.
   *
   * @param commonDataPointAttributes the common attributes map.
   * @return the builder instance.
   */
  public TelemetryReporterBuilder withCommonDataPointAttributes(
      @NonNull Map<String, Object> commonDataPointAttributes) {
    this.commonDataPointAttributes.putAll(commonDataPointAttributes);
    return this;
  }

  /**
   * Sets a custom TelemetryIngestionClient to be used by the TelemetryReporter.
   * Allowing to override the TelemetryIngestionClient defined in the reporting framework.
   * Cannot be called when properties or resource attributes have been set.
   *
   * @param telemetryIngestionClient the custom ingestion client.
   * @return the builder instance.
   */
  public TelemetryReporterBuilder withIngestionClient(@NonNull TelemetryIngestionClient telemetryIngestionClient) {
    // This check covers resource attributes too, since they are stored as properties.
    Validate.isTrue(properties.isEmpty(), "Cannot set TelemetryIngestionClient when properties/resource attributes are "
        + "already set");
    this.telemetryIngestionClient = telemetryIngestionClient;
    return this;
  }

  /**
   * Builds and returns a TelemetryReporter using the provided configurations.
   * If no TelemetryIngestionClient has been explicitly set, one will be created using
   * {@link IngestionClientFactory}.
   *
   * @return the built TelemetryReporter instance.
   * @throws ConfigurationException if there is an issue obtaining the ingestion client.
   */
  public TelemetryReporter build() throws ConfigurationException {
    // The created client is kept in the field. A second build() reuses it, and any with* method
    // guarded by the client check fails after build().
    if (telemetryIngestionClient == null) {
      IngestionClientFactory ingestionClientFactory = IngestionClientFactory.getInstance();
      telemetryIngestionClient = ingestionClientFactory.getTelemetryIngestionClient(properties);
    }
    // The map is copied so the reporter does not see later builder calls.
    return new TelemetryReporter(telemetryIngestionClient, new HashMap<>(commonDataPointAttributes));
  }
}
