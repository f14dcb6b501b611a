/*
 * Stores agent component settings in YAML files inside a configuration folder: a parent descriptor
 * plus one optional <application>.yml file per application. Values read from YAML are converted to
 * each Java field's type through Gson, and fields annotated with Password pass through the
 * EncryptionService, being encrypted on write and decrypted on read. Writes reload the target
 * file, place the value under a section chosen by the component's interface and its Named value,
 * and dump the map back only when something changed. The public load and write methods are
 * synchronized on the instance, so updates through one descriptor object do not interleave.
 */
package com.garletia.agent.configuration.descriptor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.garletia.agent.configuration.Password;
import com.garletia.agent.domain.scheduler.Scheduler;
import com.garletia.agent.exception.AgentEncryptionException;
import com.garletia.agent.handlers.ExternalMessageHandler;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.jackson.SchedulerDeserializerSerializer;
import com.garletia.agent.services.EncryptionService;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.transport.AgentTransport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

public class YamlMuleAgentDescriptor implements MuleAgentDescriptor {

  public static final Logger LOGGER = LogManager.getLogger(YamlMuleAgentDescriptor.class);
  public static final String YAML_FILE_EXTENSION = ".yml";

  /**
   * Gson here only converts values already parsed from YAML into field types; Scheduler gets its
   * own adapter, and HTML escaping is off so characters such as < and = keep their literal form.
   */
  private Gson gson = new GsonBuilder().disableHtmlEscaping()
      .registerTypeAdapter(Scheduler.class, new SchedulerDeserializerSerializer()).create();

  private String descriptorPath;
  private String confFolder;
  private String parentDescriptorName;
  private EncryptionService encryptionService;
  private Yaml yaml;

  public YamlMuleAgentDescriptor(String confFolder, String parentDescriptorName,
      EncryptionService encryptionService) {
    this.confFolder = confFolder;
    this.parentDescriptorName = parentDescriptorName;
    // Fixed at construction as confFolder/parentDescriptorName, and also used as the guard that
    // stops the parent file from being deleted.
    this.descriptorPath = buildDescriptorPath(parentDescriptorName).toString();
    this.encryptionService = encryptionService;
    this.yaml = YamlBuilder.newInstance().build();
  }

  @Override
  public Object getFieldValue(Field field, Object fieldValue) {
    if (isPassword(field)) {
      return decrypt(field, fieldValue);
    } else {
      Type type = field.getType();
      return gson.fromJson(gson.toJsonTree(fieldValue), type);
    }
  }

  @Override
  public Object getStringFieldValue(Field field, String fieldValue) {

    if (isPassword(field)) {
      return decrypt(field, fieldValue);
    } else {
      try {
        Object stringValue = gson.fromJson(fieldValue, field.getType());
        if (stringValue == null) {
          stringValue = getFieldValue(field, fieldValue);
        }
        return stringValue;
      } catch (JsonSyntaxException jSE) {
        return getFieldValue(field, fieldValue);
      }
    }
  }

  @Override
  public Object getStringFieldValue(Type type, String fieldValue) {
    try {
      return gson.fromJson(fieldValue, type);
    } catch (JsonSyntaxException jSE) {
      return gson.fromJson(gson.toJsonTree(fieldValue), type);
    }
  }

  @Override
  public void removeApplicationConfigurationFile(String appName) throws IllegalAccessException {
    String configurationFilePath = buildApplicationDescriptorPath(appName).toString();
    if (configurationFilePath.equals(this.descriptorPath)) {
      throw new IllegalAccessException("Attempt to remove mule agent descriptor.");
    }
    File configurationFile = new File(configurationFilePath);
    if (configurationFile.exists()) {
      if (configurationFile.delete()) {
        LOGGER.debug("Application configuration file of application {} was deleted", appName);
      } else {
        LOGGER.warn("Could not delete application configuration file for the application {}.",
            appName);
      }
    } else {
      LOGGER.debug("Application configuration file does not exists for the application {}.",
          appName);
    }
  }

  @Override
  public Map load() {
    return loadFromFilename(descriptorPath);
  }

  @Override
  public Map loadFromFragment(String applicationName) {
    String applicationYamlFilename = buildApplicationDescriptorPath(applicationName).toString();
    return loadFromFilename(applicationYamlFilename);
  }

  /**
   * A missing file yields an empty mutable map that callers may fill and save. An empty document,
   * where YAML returns null, or any parse error surfaces as an invalid-format
   * IllegalStateException, because the generic catch also wraps the exception thrown inside the
   * try.
   */
  private synchronized Map loadFromFilename(String filename) {
    try (FileReader reader = new FileReader(filename)) {
      Map configurationMap = yaml.load(reader);
      if (configurationMap == null) {
        throw new IllegalStateException(
            String.format("Configuration file %s has an invalid format.", filename));
      }

      return configurationMap;
    } catch (FileNotFoundException e) {
      LOGGER.warn("Descriptor file {} not found.", filename);
      return new HashMap<>();
    } catch (IOException io) {
      throw new IllegalStateException(String.format("Could not read configuration file %s.",
          filename));
    } catch (Exception e) {
      throw new IllegalStateException(
          String.format("Configuration file %s has an invalid format.", filename));
    }
  }

  /**
   * Places a value at configuration[componentType][NamedValue][fieldName]. For example, a
   * Named("mqtt") class implementing AgentTransport with field port=1883 ends up at
   * transports.mqtt.port = 1883. Returns false without changes for classes lacking Named or a
   * known component interface; otherwise true whenever the map was altered.
   */
  public boolean updateConfiguration(Map configuration, Class clazz, Field field, Object newValue)
      throws Exception {

    boolean updated = false;
    Named annotation = (Named) clazz.getAnnotation(Named.class);
    if (annotation == null) {
      return false;
    }
    String componentType = getComponentType(clazz);
    if (componentType == null) {
      return false;
    }

    // Creating a missing section counts as an update even if the value is null, so the file gets
    // rewritten with an empty section.
    Map componentTypeConfiguration = (Map) configuration.get(componentType);
    if (componentTypeConfiguration == null) {
      configuration.put(componentType, new HashMap<>());
      componentTypeConfiguration = (Map) configuration.get(componentType);
      updated = true;
    }

    // A component entry that is absent or explicitly null is replaced by an empty map before the
    // field is put into it.
    if (newValue != null) {
      if (!componentTypeConfiguration.containsKey(annotation.value())
          || componentTypeConfiguration.get(annotation.value()) == null) {
        componentTypeConfiguration.put(annotation.value(), new HashMap<>());
      }

      Object value = null;
      if (isPassword(field)) {
        value = encrypt(field, newValue);
      } else {
        value = newValue;
      }

      ((Map) componentTypeConfiguration.get(annotation.value())).put(field.getName(), value);
      updated = true;
    } else if (componentTypeConfiguration.containsKey(annotation.value())) {
      Map componentConfiguration = (Map) componentTypeConfiguration.get(annotation.value());
      if (componentConfiguration != null) {
        componentConfiguration.remove(field.getName());
      }
      if (componentConfiguration == null || componentConfiguration.isEmpty()) {
        componentTypeConfiguration.remove(annotation.value());
      }
      updated = true;
    }

    return updated;
  }

  @Override
  public synchronized void setFieldValue(Class clazz, Field field, Object newValue) {
    Map agentConfiguration = load();
    Path descriptor = Paths.get(descriptorPath);
    try {
      if (updateConfiguration(agentConfiguration, clazz, field, newValue)) {
        YamlWrapper.newInstance(yaml).dumpSafe(agentConfiguration, descriptor);
      }
    } catch (Exception e) {
      LOGGER.error("Unable to write data to descriptor file: {}. ", descriptorPath, e);
    }
  }

  @Override
  public synchronized void setFieldValue(Class clazz, Field field, Object newValue,
      String applicationName) {

    String applicationYamlFilename = buildApplicationDescriptorPath(applicationName).toString();
    Path descriptor = Paths.get(applicationYamlFilename);
    Map appAgentConfiguration = loadFromFilename(applicationYamlFilename);
    try {
      if (updateConfiguration(appAgentConfiguration, clazz, field, newValue)) {
        YamlWrapper.newInstance(yaml).dumpSafe(appAgentConfiguration, descriptor);
      }
    } catch (Exception e) {
      LOGGER.error("Unable to write data to descriptor file: " + applicationYamlFilename,
          ExceptionUtils.getRootCauseMessage(e));
      LOGGER.debug(e);
    }
  }


  /**
   * Only string values are decrypted. Any failure, or a non-string value, is logged and yields
   * null, so a bad password reads back as null rather than stopping the load.
   */
  private String decrypt(Field field, Object value) {
    if (value != null && value.getClass().isAssignableFrom(String.class)) {
      try {
        return encryptionService.decrypt((String) value);
      } catch (AgentEncryptionException e) {
        LOGGER
            .error("There was an error decrypting the password for the field '" + field.getName()
                + "' of class '" + field.getDeclaringClass().getName() + "'.");
      }
    } else if (value != null) {
      LOGGER.error("You have annotated the field '" + field.getName() + "' of class '"
          + field.getDeclaringClass().getName() + "' as a password; but the field isn't of type "
          + "String");
    }

    return null;
  }

  /**
   * Unlike decrypt, errors are thrown, which makes updateConfiguration fail and skips the file
   * write. A null value returns null, but updateConfiguration only calls this with non-null
   * values.
   */
  private String encrypt(Field field, Object value) throws Exception {
    if (value != null && value.getClass().isAssignableFrom(String.class)) {
      try {
        return encryptionService.encrypt((String) value);
      } catch (AgentEncryptionException e) {
        throw new Exception("There was an error encrypting the password for the field '"
            + field.getName()
            + "' of class '" + field.getDeclaringClass().getName() + "'.");
      }
    } else if (value != null) {
      throw new Exception(
          "You have annotated the field '" + field.getName() + "' of class '"
              + field.getDeclaringClass().getName() + "' as a password; but the field isn't of "
              + "type String");
    }

    return null;
  }

  private boolean isPassword(Field field) {
    return field.getAnnotation(Password.class) != null;
  }

  /**
   * Reads the parent descriptor with the same outcomes as loadFromFilename, but without
   * synchronization; it also starts from an empty map when no descriptor path is set.
   */
  private Map loadParentDescriptor() {
    if (descriptorPath != null) {
      try (FileReader descriptorPathFileReader = new FileReader(descriptorPath)) {
        Map agentConfig = yaml.load(descriptorPathFileReader);
        if (agentConfig == null) {
          throw new IllegalStateException("Agent configuration file has an invalid format.");
        }
        return agentConfig;
      } catch (FileNotFoundException e) {
        LOGGER.warn("Descriptor file not found, starting with default configuration.");
        return new HashMap<Object, Object>();
      } catch (IOException e) {
        throw new IllegalStateException(String.format("Could not read configuration file %s.",
            descriptorPath));
      } catch (Exception e) {
        throw new IllegalStateException("Agent configuration file has an invalid format.");
      }
    }
    LOGGER.warn("Descriptor file location not set, starting with default configuration.");
    return new HashMap<Object, Object>();
  }

  /**
   * A missing application file gives an empty map, but a null document or a parser runtime
   * exception is not wrapped here, since only IOException is caught.
   */
  private Map loadAppAgentConfiguration(String applicationName) {
    String appConfigurationYml =
        buildApplicationDescriptorPath(applicationName).toString();
    try (FileReader appConfigurationYmlFileReader = new FileReader(appConfigurationYml)) {
      Map appAgentConfiguration = yaml.load(appConfigurationYmlFileReader);
      if (appAgentConfiguration == null) {
        throw new IllegalStateException("Application configuration file has an invalid format.");
      }
      return appAgentConfiguration;
    } catch (FileNotFoundException e) {
      LOGGER.warn("Descriptor file for application {} not found.", applicationName);
      return new HashMap<Object, Object>();
    } catch (IOException e) {
      throw new IllegalStateException(String.format("Could not read application configuration "
          + "file %s.", appConfigurationYml));
    }
  }

  /**
   * Merges the application settings into the agent map in place, recursing into nested maps and
   * letting application scalars override agent ones. Lists are combined and both list objects are
   * mutated: agent [a, b, c] with app [c, d] becomes [c, d, a, b].
   */
  private void merge(Map<String, Object> agentConfiguration,
      Map<String, Object> appConfiguration) {


    for (String key : appConfiguration.keySet()) {
      Object appValue = appConfiguration.get(key);
      if (agentConfiguration.containsKey(key)) {
        Object agentValue = agentConfiguration.get(key);
        if (agentValue instanceof Map && appValue instanceof Map) {
          merge((Map<String, Object>) agentValue, (Map<String, Object>) appValue);
        } else if (agentValue instanceof List && appValue instanceof List) {
          // Application entries first, followed by the remaining agent entries.
          ((List) agentValue).removeAll((List) appValue);
          ((List) appValue).addAll(((List) agentValue));
          agentConfiguration.put(key, appValue);
        } else {
          agentConfiguration.put(key, appValue);
        }
      } else {
        agentConfiguration.put(key, appValue);
      }
    }
  }

  /**
   * The checks run in a fixed order, so a class implementing several of these interfaces is filed
   * under the first match; null means the class is not stored.
   */
  private String getComponentType(Class clazz) {
    String componentType = null;
    if (MuleAgentService.class.isAssignableFrom(clazz)) {
      componentType = "services";
    } else if (AgentTransport.class.isAssignableFrom(clazz)) {
      componentType = "transports";
    } else if (InternalMessageHandler.class.isAssignableFrom(clazz)) {
      componentType = "internalHandlers";
    } else if (ExternalMessageHandler.class.isAssignableFrom(clazz)) {
      componentType = "externalHandlers";
    }
    return componentType;
  }

  private Path buildDescriptorPath(String filename) {
    return Paths.get(confFolder, filename);
  }

  /**
   * An application named orders maps to confFolder/orders.yml.
   */
  private Path buildApplicationDescriptorPath(String applicationName) {
    String filename = applicationName + YAML_FILE_EXTENSION;
    return buildDescriptorPath(filename);
  }
}
