/*
 * Declares the administration operations of the agent and its server. Components are reported in
 * three status lists and are read, switched, changed and parsed by componentId. Application-level
 * configuration is handled by overloads that also take an applicationName. The rest reports the
 * server's versions, identity, license, OS and Java details, and stops or restarts the runtime.
 */
package com.garletia.agent.services;

import com.garletia.agent.configuration.ApplicationConfiguration;
import com.garletia.agent.domain.RuntimeEnvironment;
import com.garletia.agent.domain.administration.AddressInfo;
import com.garletia.agent.domain.administration.ServerType;
import com.garletia.agent.domain.switcher.Component;
import com.garletia.agent.exception.AgentCertificateException;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.exception.AgentEncryptionException;
import com.garletia.agent.exception.ComponentOperationException;
import com.garletia.agent.exception.InvalidConfigurationException;
import com.garletia.agent.exception.InvalidFieldException;
import com.garletia.agent.exception.RuntimeRestartException;
import com.garletia.agent.exception.RuntimeShutdownException;

import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.InvocationTargetException;
import java.security.Key;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Administration of the agent and its server: the components' status and configuration, the
 * applications' own configuration, the server's information and identity, and the runtime's
 * stop and restart.
 */
public interface AdministrationService {

  void initialiseRuntimeEnvironments();

  /**
   * Status is split into three lists by kind: services, internal handlers and external handlers.
   */
  List<Component> getServiceStatus();

  List<Component> getInternalHandlerStatus();

  List<Component> getExternalHandlerStatus();

  /**
   * The configuration of every component at once; the overload below narrows it to one
   * componentId.
   */
  Map<String, Object> getConfiguration();

  Map<String, Object> getConfiguration(String componentId) throws IllegalStateException, NoSuchElementException;

  /**
   * A true enable flag switches the component on and false switches it off; like findComponent,
   * this declares NoSuchElementException.
   */
  void switchComponent(String componentId, boolean enable) throws AgentEnableOperationException, NoSuchElementException;

  /**
   * change, update and delete take the same untyped map and declare the same three exceptions, so
   * callers can handle them alike.
   */
  void changeConfiguration(String componentId, Map fromConfiguration)
      throws AgentEnableOperationException, ComponentOperationException, NoSuchFieldException;

  void updateConfiguration(String componentId, Map fromConfiguration)
      throws AgentEnableOperationException, ComponentOperationException, NoSuchFieldException;

  void deleteConfiguration(String componentId, Map fromConfiguration)
      throws AgentEnableOperationException, ComponentOperationException, NoSuchFieldException;

  /**
   * The applicationName overloads take arrays of ApplicationConfiguration keyed by String rather
   * than a raw map.
   */
  void changeConfiguration(String componentId, Map<String, ApplicationConfiguration[]> fromConfiguration, String applicationName)
      throws AgentEnableOperationException, ComponentOperationException, NoSuchFieldException;

  /**
   * Of the two replaceConfiguration forms, only this one declares InvalidFieldException.
   */
  void replaceConfiguration(String componentId, Map<String, Object> fromConfiguration)
      throws AgentEnableOperationException, ComponentOperationException, NoSuchFieldException, InvalidFieldException;

  void replaceConfiguration(String componentId, Map<String, ApplicationConfiguration[]> fromConfiguration, String applicationName)
      throws AgentEnableOperationException, ComponentOperationException, NoSuchFieldException;

  /**
   * Three forms: a whole ApplicationConfiguration, one field given a single value, or one field
   * given an array.
   */
  void updateApplicationConfiguration(String componentId, ApplicationConfiguration fromConfiguration, String applicationName)
      throws NoSuchElementException, NoSuchFieldException, ComponentOperationException, AgentEnableOperationException;

  void updateApplicationConfiguration(String componentId, String fieldName, ApplicationConfiguration fromConfiguration,
                                      String applicationName)
      throws ComponentOperationException, NoSuchFieldException, AgentEnableOperationException;

  void updateApplicationConfiguration(String componentId, String fieldName, ApplicationConfiguration[] fromConfiguration,
                                      String applicationName)
      throws ComponentOperationException, NoSuchFieldException, AgentEnableOperationException;

  /**
   * The "services" section of the application's own configuration file (conf/&lt;application&gt;.yml).
   */
  Map<String, Map<String, List<Map>>> loadApplicationConfigurationsFromDescriptor(String applicationName)
      throws AgentEnableOperationException, IllegalClassFormatException, InvocationTargetException;

  void removeApplicationConfiguration(String applicationName) throws IllegalAccessException;

  /**
   * The parse methods turn raw maps and objects into the typed values that the update and change
   * methods accept.
   */
  ApplicationConfiguration parseApplicationConfiguration(String componentId, Map<String, ?> fromConfiguration)
      throws NoSuchElementException, NoSuchFieldException, InvalidConfigurationException;

  ApplicationConfiguration[] parseApplicationConfiguration(String componentId, String fieldName, Object fromConfiguration)
      throws NoSuchFieldException, InvalidFieldException, InvalidConfigurationException;

  Object parseComponentConfiguration(String componentId, String fieldName, Object fromConfiguration)
      throws NoSuchElementException, NoSuchFieldException;

  /**
   * Returns the Switcher for componentId and declares NoSuchElementException when the lookup
   * fails.
   */
  Switcher findComponent(String componentId) throws NoSuchElementException;

  List<AddressInfo> listAddresses();

  /**
   * Told once the runtime has finished its deployment startup.
   */
  void setMuleStarted(boolean muleStarted);

  /**
   * Reads the flag that setMuleStarted sets.
   */
  boolean isMuleStarted();

  String getMuleVersion();

  @Deprecated
  String getGatewayVersion();

  ServerType getServerType();

  /**
   * Returned as a String, whereas LicenseService gives the expiration date as a Date.
   */
  String getMuleLicenseExpirationDate();

  String getMuleServerId();

  String getMuleContextId();

  /**
   * Together with getMulePrivateKey, this gives the server's identity as java.security types.
   */
  Certificate[] getMuleCertChain();

  Key getMulePrivateKey();

  String getAgentVersion();

  Map<String, String> getOSInformation();

  Map<String, Map<String, String>> getJavaInformation();

  boolean isPortAvailable(int port);

  /**
   * Stopping and restarting each declare their own checked exception.
   */
  void shutdownRuntime() throws RuntimeShutdownException;

  void restartRuntime() throws RuntimeRestartException;

  void renewAgentCertificate() throws AgentCertificateException;

  String getEnvironment();

  RuntimeEnvironment[] getRuntimeEnvironments();

  /**
   * Decrypts a value of the descriptor, as it was stored with the master password.
   */
  char[] decrypt(String value) throws AgentEncryptionException;
}
