/*
 * Creates telemetry ingestion clients from one lazily created, shared factory that loads two
 * default property files once. Caller settings are layered over those defaults in a
 * CompositeConfiguration. The factory also tracks which disk buffer root directories it has
 * already handed out, so that two clients never buffer into the same folder.
 */
package com.garletia.ingestion.client;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.NonNull;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ConfigurationConverter;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;

public class IngestionClientFactory {

  private static IngestionClientFactory instance;
  private final Configuration defaultCommonConfig;
  private final Configuration defaultTelemetryConfig;
  private final Set<String> uniqueDiskRootDirs = ConcurrentHashMap.newKeySet();

  /**
   * Synchronized, so concurrent first calls create only one factory. If loading the defaults
   * fails, the exception propagates and no instance is stored.
   */
  public static synchronized IngestionClientFactory getInstance()
      throws ConfigurationException {
    if (instance == null) {
      instance = new IngestionClientFactory();
    }
    return instance;
  }

  private IngestionClientFactory() throws ConfigurationException {
    Configurations configurations = new Configurations();
    defaultCommonConfig = configurations.properties(
        "configurations/default-common.properties");
    defaultTelemetryConfig = configurations.properties(
        "configurations/default-telemetry.properties");
  }

  public TelemetryIngestionClient getTelemetryIngestionClient(
      @NonNull Properties properties) {

    return getTelemetryIngestionClient(
        ConfigurationConverter.getConfiguration(properties));
  }

  /**
   * CompositeConfiguration returns the first layer that has a key, so the order is overrides, then
   * common defaults, then telemetry defaults. ingestion.type is read before the telemetry layer is
   * added, so it comes from the overrides or the common defaults.
   */
  public TelemetryIngestionClient getTelemetryIngestionClient(
      @NonNull Configuration overrideConfig) {
    CompositeConfiguration configuration = new CompositeConfiguration();
    configuration.addConfiguration(overrideConfig);
    configuration.addConfiguration(defaultCommonConfig);
    String ingestionType = configuration.getString(
        "ingestion.type");

    if (ingestionType.equals("telemetry")) {
      configuration.addConfiguration(defaultTelemetryConfig);
      validateUniqueDiskRootDir(configuration);

      return new TelemetryIngestionClient(configuration);
    }

    throw new UnsupportedOperationException(
        "Unsupported ingestion type: " + ingestionType);
  }

  /**
   * Synchronized so that the check and the add happen as one step across threads. A directory
   * stays claimed for the life of the factory.
   */
  private synchronized void validateUniqueDiskRootDir(
      @NonNull Configuration config) {
    if (!config.getString("telemetry.metrics.sending_queue.type")
        .equals("disk")) {
      return;
    }
    String rootDir = config.getString(
        "telemetry.metrics.sending_queue.disk.root_dir");

    if (uniqueDiskRootDirs.contains(rootDir)) {
      throw new IllegalArgumentException(
          String.format(
              "Property %s with value %s already in use. Please provide a different value.",
              "telemetry.metrics.sending_queue.disk.root_dir",
              rootDir));
    }

    uniqueDiskRootDirs.add(rootDir);
  }
}
