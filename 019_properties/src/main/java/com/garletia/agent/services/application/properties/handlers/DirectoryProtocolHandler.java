package com.garletia.agent.services.application.properties.handlers;

import com.garletia.agent.services.application.properties.configuration.protocols.DirectoryProtocolConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Protocol handler for loading properties from directory structures.
 * Supports both Java properties files (.properties extension) and individual files
 * where the filename becomes the property key and file content becomes the value.
 */
public class DirectoryProtocolHandler implements ProtocolHandler {

  private static final String PROPERTIES_EXTENSION = ".properties";
  public static final String DEFAULT_BASE_DIRECTORY = "/etc/mule/properties";

  private static final Logger LOGGER = LogManager.getLogger(DirectoryProtocolHandler.class);

  private final DirectoryProtocolConfiguration configuration;

  public DirectoryProtocolHandler(DirectoryProtocolConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public String resolve(String value) throws Exception {
    throw new UnsupportedOperationException(
            "DirectoryProtocolHandler does not resolve individual property values. Use loadPropertiesFromDirectory() instead.");
  }

  @Override
  public boolean supports(String value) {
    return false;
  }

  /**
   * Load properties from directory structure specified in configuration.
   * Supports both property files (.properties) and individual files per property.
   *
   * @return Properties loaded from directory structure, or empty Properties if not enabled/configured
   */
  public Properties loadPropertiesFromDirectory() {
    Properties properties = new Properties();

    if (!isEnabled()) {
      LOGGER.debug("Directory protocol is disabled");
      return properties;
    }

    final String baseDirectory = getBaseDirectory();
    if (baseDirectory == null || baseDirectory.trim().isEmpty()) {
      LOGGER.warn("Directory protocol is enabled but no base directory is configured");
      return properties;
    }

    Path directoryPath = Paths.get(baseDirectory);

    if (!Files.exists(directoryPath)) {
      LOGGER.info("Directory {} does not exist, skipping directory property loading", baseDirectory);
      return properties;
    }


    if (!Files.isDirectory(directoryPath)) {
      LOGGER.warn("Path {} is not a directory, skipping directory property loading", baseDirectory);
      return properties;
    }

    try {
      LOGGER.info("Loading properties from directory: {}", baseDirectory);
      loadPropertiesRecursively(directoryPath, properties);
      LOGGER.info("Loaded {} properties from directory {}", properties.size(), baseDirectory);
    } catch (IOException e) {
      LOGGER.error("Error loading properties from directory {}: {}", baseDirectory, e.getMessage(), e);
    }

    return properties;
  }

  /**
   * Recursively load properties from directory structure.
   *
   * @param directory the directory to scan
   * @param properties the Properties object to populate
   * @throws IOException if file operations fail
   */
  private void loadPropertiesRecursively(Path directory, Properties properties) throws IOException {
    List<Path> files = new ArrayList<>();
    Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        if (Files.isRegularFile(file)) {
          files.add(file);
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed(Path file, IOException exc) {
        LOGGER.warn("Skipping unreadable path {}: {}", file, exc.getMessage());
        return FileVisitResult.CONTINUE;
      }
    });
    files.stream().sorted()
            .forEach(filePath -> loadPropertiesFromFile(filePath, properties));
  }

  /**
   * Load properties from a single file.
   * Files with .properties extension are loaded as Java properties files.
   * Other files are loaded as individual property files (filename = property key, content = property value).
   *
   * @param filePath the file to load properties from
   * @param properties the Properties object to populate
   */
  private void loadPropertiesFromFile(Path filePath, Properties properties) {
    try {
      String fileName = filePath.getFileName().toString();

      if (fileName.endsWith(PROPERTIES_EXTENSION)) {
        loadJavaPropertiesFile(filePath, properties);
      } else {
        loadIndividualPropertyFile(filePath, properties);
      }
    } catch (IOException e) {
      LOGGER.error("Error loading properties from file {}: {}", filePath, e.getMessage(), e);
    }
  }

  /**
   * Load properties from a Java properties file.
   *
   * @param filePath the .properties file to load
   * @param properties the Properties object to populate
   * @throws IOException if file reading fails
   */
  private void loadJavaPropertiesFile(Path filePath, Properties properties) throws IOException {
    LOGGER.debug("Loading Java properties file: {}", filePath);
    Properties fileProperties = new Properties();

    try (BufferedReader reader = Files.newBufferedReader(filePath, StandardCharsets.UTF_8)) {
      fileProperties.load(reader);

      fileProperties.stringPropertyNames().forEach(key -> {
        String value = fileProperties.getProperty(key);
        properties.setProperty(key, value);
        LOGGER.debug("Loaded property from {}: {}", filePath, key);
      });

    } catch (IOException e) {
      LOGGER.error("Error reading properties file {}: {}", filePath, e.getMessage(), e);
      throw e;
    }
  }

  /**
   * Load a single property from an individual file.
   * The filename becomes the property key, and the file content becomes the property value.
   *
   * @param filePath the file to load as an individual property
   * @param properties the Properties object to populate
   * @throws IOException if file reading fails
   */
  private void loadIndividualPropertyFile(Path filePath, Properties properties) throws IOException {
    String fileName = filePath.getFileName().toString();

    LOGGER.debug("Loading individual property file: {}", filePath);

    try (BufferedReader reader = Files.newBufferedReader(filePath, StandardCharsets.UTF_8)) {
      String content = IOUtils.toString(reader);
      content = content != null ? content.trim() : "";

      properties.setProperty(fileName, content);
      LOGGER.debug("Loaded property from {}: {}", filePath, fileName);

    } catch (IOException e) {
      LOGGER.error("Error reading individual property file {}: {}", filePath, e.getMessage(), e);
      throw e;
    }
  }

  /**
   * Check if directory protocol is enabled in configuration.
   *
   * @return true if directory protocol is enabled, false otherwise
   */
  private boolean isEnabled() {
    return configuration != null && configuration.isEnabled();
  }

  /**
   * Get the base directory from configuration.
   * Returns the configured value or the default value if not configured.
   *
   * @return the base directory path
   */
  private String getBaseDirectory() {
    return configuration != null ?
            (StringUtils.isBlank(configuration.getBaseDirectory()) ?
                    DEFAULT_BASE_DIRECTORY : configuration.getBaseDirectory())
            : DEFAULT_BASE_DIRECTORY;
  }
}
