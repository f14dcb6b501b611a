/*
 * Stores and reads agent component settings kept as YAML maps, in one agent descriptor inside the
 * configuration folder plus one "<app>.yml" file per application. Reads turn a raw YAML value into
 * a field's declared type through Gson, and fields annotated with Password are decrypted instead.
 * Writes load the whole target file and edit the nested map componentType → Named value → field
 * name through updateConfiguration, encrypting passwords. The map is dumped back only when that
 * method reports a change. A missing file loads as an empty mutable map, so a write to it starts
 * from nothing.
 */
package com.garletia.agent.configuration.descriptor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.garletia.agent.configuration.Password;
import com.garletia.agent.configuration.encryption.PasswordEncryptor;
import com.garletia.agent.domain.scheduler.Scheduler;
import com.garletia.agent.exception.AgentEncryptionException;
import com.garletia.agent.handlers.ExternalMessageHandler;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.jackson.SchedulerDeserializerSerializer;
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
   * HTML escaping is disabled so characters such as <, > and = survive conversions unchanged.
   * Scheduler values go through their own adapter.
   */
  private Gson gson = new GsonBuilder().disableHtmlEscaping().registerTypeAdapter(Scheduler.class, new SchedulerDeserializerSerializer()).create();
  private String descriptorPath;
  private String confFolder;
  private String parentDescriptorName;
  private PasswordEncryptor passwordEncryptor;
  private Yaml yaml;

  public YamlMuleAgentDescriptor(String confFolder, String parentDescriptorName, PasswordEncryptor passwordEncryptor) {
    this.confFolder = confFolder;
    this.parentDescriptorName = parentDescriptorName;
    // The path is confFolder joined with the parent descriptor name, so "conf" and "agent.yml"
    // give conf/agent.yml. removeApplicationConfigurationFile compares against this string.
    this.descriptorPath = buildDescriptorPath(parentDescriptorName).toString();
    this.passwordEncryptor = passwordEncryptor;

    this.yaml = YamlBuilder.build();
  }

  @Override
  public Object getFieldValue(Field field, Object fieldValue) {
    // Password fields never go through Gson: the result is the decrypted String or null.
    if (isPassword(field)) {
      return decrypt(field, fieldValue);
    } else {
      Type type = field.getType();
      // Serialises the YAML-loaded value (map, list or scalar) to a JSON tree and binds that tree
      // to the field's type. For example, a map {port: 80} becomes an instance of the field's
      // class with port set.
      return gson.fromJson(gson.toJsonTree(fieldValue), type);
    }
  }

  @Override
  public Object getStringFieldValue(Field field, String fieldValue) {
    if (isPassword(field)) {
      return decrypt(field, fieldValue);
    } else {
      Object stringValue;
      try {
        // The text is first parsed as JSON, so "42" gives 42 for an int field and "[1,2]" gives a
        // list.
        stringValue = gson.fromJson(fieldValue, field.getType());

        // fall back to tree conversion when parsing yields nothing
        if (stringValue == null) {
          // Gson returns null for empty input, so the tree path then wraps the raw string as a
          // single primitive instead.
          stringValue = getFieldValue(field, fieldValue);
        }
      } catch (JsonSyntaxException e) {
        // Malformed JSON also falls back to treating the whole text as one string value.
        stringValue = getFieldValue(field, fieldValue);
      }

      return stringValue;
    }
  }

  @Override
  public Object getStringFieldValue(Type type, String fieldValue) {
    try {
      return gson.fromJson(fieldValue, type);
    } catch (JsonSyntaxException e) {
      return gson.fromJson(gson.toJsonTree(fieldValue), type);
    }

  }

  @Override
  public void removeApplicationConfigurationFile(String appName) throws IllegalAccessException {
    String configurationFilePath = buildApplicationDescriptorPath(appName).toString();

    // With parent "agent.yml", an app named "agent" would resolve to the agent descriptor itself,
    // so that deletion is refused.
    if (configurationFilePath.equals(descriptorPath)) {
      throw new IllegalAccessException("Attempt to remove mule agent descriptor.");
    }

    File configurationFile = new File(configurationFilePath);
    // A missing file or a failed delete is only logged; no exception reaches the caller.
    if (configurationFile.exists()) {
      if (configurationFile.delete()) {
        LOGGER.debug("Application configuration file of application {} was deleted", appName);
      } else {
        LOGGER.warn("Could not delete application configuration file for the application {}.", appName);
      }
    } else {
      LOGGER.debug("Application configuration file does not exists for the application {}.", appName);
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
   * Used by all public reads and writes. A missing file gives an empty HashMap that callers may
   * add to. An empty document, a non-map root or any parse error becomes IllegalStateException
   * naming the file.
   */
  private Map loadFromFilename(String filename) {
    try (FileReader reader = new FileReader(filename)) {
      Map configurationMap = (Map) yaml.load(reader);
      if (configurationMap == null) {
        throw new IllegalStateException(String.format("Configuration file %s has an invalid format.", filename));
      }
      return configurationMap;
    } catch (FileNotFoundException e) {
      LOGGER.warn("Descriptor file {} not found.", filename);
      return new HashMap();
    } catch (IOException io) {
      throw new IllegalStateException(String.format("Could not read configuration file %s.", filename));
    } catch (Exception e) {
      throw new IllegalStateException(String.format("Configuration file %s has an invalid format.", filename));
    }
  }

  public boolean updateConfiguration(Map configuration, Class clazz, Field field, Object newValue) throws Exception {
    boolean updated = false;
    Named annotation = (Named) clazz.getAnnotation(Named.class);
    if (annotation == null) {
      return false;
    }

    String componentType = getComponentType(clazz);

    if (componentType == null) {
      return false;
    }

    Map componentTypeConfiguration = (Map) configuration.get(componentType);
    if (componentTypeConfiguration == null) {
      // Creating a missing section counts as a change even if nothing else is added, so the empty
      // section gets written.
      configuration.put(componentType, new HashMap());
      componentTypeConfiguration = (Map) configuration.get(componentType);
      updated = true;
    }

    if (newValue != null) {
      // A key present with a YAML null value is replaced too, otherwise the put below would
      // dereference null.
      if (!componentTypeConfiguration.containsKey(annotation.value()) || componentTypeConfiguration.get(annotation.value()) == null) {
        componentTypeConfiguration.put(annotation.value(), new HashMap());
      }
      Object value;
      if (isPassword(field)) {
        // Passwords are stored encrypted. A non-String value throws here, and setFieldValue logs
        // that and skips the write.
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
      // A component left null or empty after the removal is dropped entirely.
      if (componentConfiguration == null || componentConfiguration.isEmpty()) {
        componentTypeConfiguration.remove(annotation.value());
      }
      updated = true;
    }

    return updated;
  }

  @Override
  public void setFieldValue(Class clazz, Field field, Object newValue) {
    // The file is reloaded on every call so the edit applies to the current disk content. A
    // malformed file throws IllegalStateException here, outside the try; errors from encryption or
    // dumping are only logged.
    Map agentConfiguration = load();
    Path descriptor = Paths.get(descriptorPath);
    try {
      if (updateConfiguration(agentConfiguration, clazz, field, newValue)) {
        YamlHelper.of(yaml).dumpSafe(agentConfiguration, descriptor);
      }
    } catch (Exception e) {
      LOGGER.error("Unable to write data to descriptor file: {}. ", descriptorPath, e);
    }
  }

  @Override
  public void setFieldValue(Class clazz, Field field, Object newValue, String applicationName) {
    String applicationYamlFilename = buildApplicationDescriptorPath(applicationName).toString();
    Path descriptor = Paths.get(applicationYamlFilename);
    // Same read-modify-write against "<app>.yml". Only the root cause message is logged at error
    // level, with the full exception at debug.
    Map appAgentConfiguration = loadFromFilename(applicationYamlFilename);
    try {
      if (updateConfiguration(appAgentConfiguration, clazz, field, newValue)) {
        YamlHelper.of(yaml).dumpSafe(appAgentConfiguration, descriptor);
      }
    } catch (Exception e) {
      LOGGER.error("Unable to write data to descriptor file: " + applicationYamlFilename,
                   ExceptionUtils.getRootCauseMessage(e));
      LOGGER.debug(e);
    }
  }

  private String decrypt(Field field, Object value) {
    // Only String values are decrypted. A decryption failure is logged and yields null, so the
    // field ends up unset rather than failing the caller.
    if (value != null && value.getClass().isAssignableFrom(String.class)) {
      try {
        return passwordEncryptor.decrypt((String) value);
      } catch (AgentEncryptionException e) {
        LOGGER.error("There was an error decrypting the password for the field '" + field.getName() + "' of class '"
                     + field.getDeclaringClass().getName() + "'.");
        return null;
      }
    } else {
      // A non-String value is reported, while null passes through silently.
      if (value != null) {
        LOGGER.error("You have annotated the field '" + field.getName() + "' of class '" + field.getDeclaringClass().getName()
                     + "' as a password; but the field isn't of type String");
      }
      return null;
    }
  }

  /**
   * Mirrors decrypt but throws, so updateConfiguration aborts instead of storing plaintext or
   * null.
   */
  private String encrypt(Field field, Object value) throws Exception {
    if (value != null && value.getClass().isAssignableFrom(String.class)) {
      try {
        return passwordEncryptor.encrypt((String) value);
      } catch (AgentEncryptionException e) {
        throw new Exception("There was an error encrypting the password for the field '" + field.getName() + "' of class '"
                            + field.getDeclaringClass().getName() + "'.");
      }
    } else {
      if (value != null) {
        throw new Exception("You have annotated the field '" + field.getName() + "' of class '" + field.getDeclaringClass().getName()
                            + "' as a password; but the field isn't of type String");
      }
      return null;
    }
  }

  private boolean isPassword(Field field) {
    return field.getAnnotation(Password.class) != null;
  }

  /**
   * Loads the agent descriptor with the same outcomes as loadFromFilename, plus a null-path guard
   * that returns an empty default map.
   */
  private Map loadParentDescriptor() {
    if (descriptorPath != null) {
      try (FileReader descriptorPathFileReader = new FileReader(descriptorPath)) {
        Map agentConfig = (Map) yaml.load(descriptorPathFileReader);
        if (agentConfig == null) {
          throw new IllegalStateException("Agent configuration file has an invalid format.");
        }
        return agentConfig;
      } catch (FileNotFoundException e) {
        LOGGER.warn("Descriptor file not found, starting with default configuration.");
        return new HashMap();
      } catch (IOException e) {
        throw new IllegalStateException(String.format("Could not read configuration file %s.", descriptorPath));
      } catch (Exception e) {
        throw new IllegalStateException("Agent configuration file has an invalid format.");
      }
    }
    LOGGER.warn("Descriptor file location not set, starting with default configuration.");

    return new HashMap();
  }

  /**
   * Unlike loadFromFilename, this only converts I/O errors. YAML parse errors and a non-map root
   * propagate as thrown.
   */
  private Map loadAppAgentConfiguration(String applicationName) {
    String appConfigurationYml = buildApplicationDescriptorPath(applicationName).toString();
    try (FileReader appConfigurationYmlFileReader = new FileReader(appConfigurationYml)) {
      Map appAgentConfiguration = (Map) yaml.load(appConfigurationYmlFileReader);
      if (appAgentConfiguration == null) {
        throw new IllegalStateException("Application configuration file has an invalid format.");
      }
      return appAgentConfiguration;
    } catch (FileNotFoundException e) {
      LOGGER.warn("Descriptor file for application {} not found.", applicationName);
      return new HashMap();
    } catch (IOException e) {
      throw new IllegalStateException(String.format("Could not read application configuration file %s.", appConfigurationYml));
    }

  }

  /**
   * Deep-merges app settings into agent settings in place, with the app winning. Nested maps merge
   * recursively and any other pair takes the app value. For lists, agent [a,b] and app [b,c]
   * become agent [a] after removeAll, then app [b,c,a], which replaces the agent entry; both lists
   * are mutated.
   */
  private void merge(Map<String, Object> agentConfiguration, Map<String, Object> appConfiguration) {
    for (String key : appConfiguration.keySet()) {
      Object appValue = appConfiguration.get(key);
      if (agentConfiguration.containsKey(key)) {
        Object agentValue = agentConfiguration.get(key);
        if (agentValue instanceof Map && appValue instanceof Map) {
          merge((Map) agentValue, (Map) appValue);
        } else if (agentValue instanceof List && appValue instanceof List) {
          ((List) agentValue).removeAll((List) appValue);
          ((List) appValue).addAll((List) agentValue);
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
   * The first match wins, in the order services, transports, internal handlers, external handlers;
   * null means the class is not persisted.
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

  private Path buildApplicationDescriptorPath(String applicationName) {
    // For example, app "orders" maps to confFolder/orders.yml.
    String filename = applicationName + YAML_FILE_EXTENSION;
    return buildDescriptorPath(filename);
  }
}
