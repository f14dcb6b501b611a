/*
 * Acts as the agent's administration hub over named services and internal and external message
 * handlers, all pulled from the Guice injector in initialise, which must run before anything reads
 * those maps. Components are looked up by id, services first. Most configuration edits run a
 * ComponentManager built from the component, descriptor, Gson and post-configure runner, and then
 * send a ConfigurationNotification to every notification handler when the component implements
 * ReportConfiguration. Read paths collect @Configurable fields by reflection and leave out
 * @Password ones. Other methods report host, Java, OS, license and certificate details, stop or
 * restart the runtime, and renew the agent certificate.
 */
package com.garletia.agent.services.administration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.garletia.agent.clients.AuthenticationProxyClient;
import com.garletia.agent.configuration.ApplicationConfiguration;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.DefaultRuntimeEnvironmentProvider;
import com.garletia.agent.configuration.Password;
import com.garletia.agent.configuration.ReportConfiguration;
import com.garletia.agent.configuration.RuntimeEnvironmentProvider;
import com.garletia.agent.configuration.common.AuthProxyClientProvider;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;
import com.garletia.agent.configuration.encryption.EncryptionServiceBuilder;
import com.garletia.agent.configuration.postconfigure.PostConfigureInfo;
import com.garletia.agent.configuration.postconfigure.PostConfigureRunner;
import com.garletia.agent.details.utils.DefaultCertificateDetails;
import com.garletia.agent.domain.RuntimeEnvironment;
import com.garletia.agent.domain.administration.AddressInfo;
import com.garletia.agent.domain.administration.ConfigurableField;
import com.garletia.agent.domain.administration.ServerType;
import com.garletia.agent.domain.certificates.CertificateRenewalRequest;
import com.garletia.agent.domain.scheduler.Scheduler;
import com.garletia.agent.domain.switcher.Component;
import com.garletia.agent.domain.switcher.ConfigurationNotification;
import com.garletia.agent.exception.AgentCertificateException;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.exception.AgentEncryptionException;
import com.garletia.agent.exception.ComponentOperationException;
import com.garletia.agent.exception.InvalidConfigurationException;
import com.garletia.agent.exception.InvalidFieldException;
import com.garletia.agent.exception.RuntimeRestartException;
import com.garletia.agent.exception.RuntimeShutdownException;
import com.garletia.agent.handlers.ExternalMessageHandler;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.jackson.SchedulerDeserializerSerializer;
import com.garletia.agent.security.FipsUtils;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.EncryptionService;
import com.garletia.agent.services.LicenseService;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.services.RuntimeVersionService;
import com.garletia.agent.services.Switcher;
import com.garletia.agent.services.administration.components.ComponentManager;
import com.garletia.agent.services.administration.components.ComponentManagerBuilder;
import com.garletia.agent.services.administration.wrappers.ApplicationConfigurationWrapper;
import com.garletia.agent.services.administration.wrappers.ComponentWrapper;
import com.garletia.agent.services.administration.wrappers.FieldWrapper;
import com.garletia.agent.util.DefaultLicenseService;
import com.garletia.agent.util.ReflectionUtils;
import com.garletia.agent.util.service.AgentCertificateManagerService;
import com.garletia.mule.runtime.module.plugin.api.management.MuleInstanceManager;
import com.garletia.mule.runtime.module.plugin.api.management.MuleInstanceManagerAware;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URL;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.asynchttpclient.Response;
import org.mule.runtime.api.lifecycle.Initialisable;

/**
 * Bound under the name mule.agent.switcher.service with singleton scope, so the started flag,
 * environment data and component maps held here are shared by everyone who receives this instance
 * from the injector.
 */
@Named("mule.agent.switcher.service")
@Singleton
public class MuleAgentAdministrationService implements AdministrationService, MuleInstanceManagerAware, Initialisable {

  private static final Logger LOGGER = LogManager.getLogger(MuleAgentAdministrationService.class);
  /**
   * System property holding the agent configuration folder path. renewAgentCertificate reads it on
   * each call, so changing it between renewals changes the folder handed to the JKS backup and
   * generation steps and to the auth proxy client provider.
   */
  private static final String CONFIGURATION_FOLDER_PROPERTY = "mule.agent.configuration.folder";
  /**
   * Top-level keys read from the map returned by the descriptor load: the environment name and the
   * per-transport settings.
   */
  private static final String ENVIRONMENT_KEY = "environment";
  private static final String TRANSPORTS_KEY = "transports";
  /**
   * Exit code passed to the instance manager when shutdownRuntime stops the runtime.
   */
  private static final int SHUTDOWN_EXIT_CODE = 0;
  /**
   * Set from outside through setMuleStarted. An AtomicBoolean makes a value written by one thread
   * visible to readers on other threads without extra locking.
   */
  private AtomicBoolean muleStarted = new AtomicBoolean(false);
  /**
   * Built at construction, before injection, with the keystore type chosen by FipsUtils. The
   * certificate, key and id getters below all read from this one object.
   */
  private DefaultCertificateDetails certDetails = new DefaultCertificateDetails(FipsUtils.getKeystoreType());

  /**
   * Supplied through setMuleInstanceManager rather than by injection, and null until that call;
   * shutdownRuntime and restartRuntime depend on it.
   */
  MuleInstanceManager muleInstanceManager;

  /**
   * Component maps keyed by component id and filled in initialise. Lookups by id search services,
   * then internal handlers, then external handlers.
   */
  Map<String, MuleAgentService> services;
  Map<String, InternalMessageHandler> internalHandlers;
  Map<String, ExternalMessageHandler> externalHandlers;
  /**
   * Collaborators resolved from the injector in initialise; they are null between construction and
   * that call.
   */
  PostConfigureRunner postConfigureRunner;
  MuleAgentDescriptor muleAgentDescriptor;
  RuntimeVersionService runtimeVersionService;
  AgentCertificateManagerService agentCertificateManagerService;
  AuthProxyClientProvider authProxyClientProvider;
  /**
   * Receivers of the ConfigurationNotification sent after a configuration edit;
   * reportCurrentConfiguration calls each one in turn.
   */
  Set<InternalMessageHandler<ConfigurationNotification>> configurationNotificationHandlers;
  /**
   * Both are filled by initialiseRuntimeEnvironments from the descriptor and are replaced whenever
   * that method runs again.
   */
  String environment;
  RuntimeEnvironment[] runtimeEnvironments;
  /**
   * Created once and shared by every edit method; each call starts a fresh chain with from(...)
   * before choosing the operation.
   */
  ComponentManagerBuilder componentManagerBuilder = ComponentManagerBuilder.create();

  /**
   * Field injection means the injector exists only after construction, which is why dependencies
   * are fetched in initialise and not in the constructor.
   */
  @Inject
  private Injector injector;
  Gson gson;
  /**
   * Created directly rather than resolved from the injector, so they exist as soon as the object
   * is constructed.
   */
  private LicenseService muleLicenseUtils = new DefaultLicenseService();
  private EncryptionService encryptorService = EncryptionServiceBuilder.newInstance().build();

  public MuleAgentAdministrationService() {
    // HTML escaping is off so characters such as <, > and = stay literal in the produced JSON.
    // Scheduler values convert through SchedulerDeserializerSerializer instead of Gson's default
    // field mapping.
    this.gson = new GsonBuilder().
        disableHtmlEscaping()
        .registerTypeAdapter(Scheduler.class, new SchedulerDeserializerSerializer()).create();
  }

  /**
   * Generic map and set types cannot be named with a Class, so each is requested through a
   * TypeLiteral key, whose anonymous subclass keeps the full type argument. The descriptor must be
   * resolved before initialiseRuntimeEnvironments, which is why that call comes last.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void initialise() {
    this.services = injector.getInstance(Key.get(new TypeLiteral<Map<String, MuleAgentService>>() {}));
    this.agentCertificateManagerService = injector.getInstance(AgentCertificateManagerService.class);
    this.internalHandlers = injector.getInstance(Key.get(new TypeLiteral<Map<String, InternalMessageHandler>>() {}));
    this.externalHandlers = injector.getInstance(Key.get(new TypeLiteral<Map<String, ExternalMessageHandler>>() {}));
    this.postConfigureRunner = injector.getInstance(PostConfigureRunner.class);
    this.muleAgentDescriptor = injector.getInstance(MuleAgentDescriptor.class);
    this.runtimeVersionService = injector.getInstance(RuntimeVersionService.class);
    this.authProxyClientProvider = injector.getInstance(AuthProxyClientProvider.class);
    this.configurationNotificationHandlers = injector
        .getInstance(Key.get(new TypeLiteral<Set<InternalMessageHandler<ConfigurationNotification>>>() {}));

    initialiseRuntimeEnvironments();
  }

  /**
   * Reads the descriptor on every call and overwrites environment and runtimeEnvironments, so
   * calling it again picks up descriptor changes without rebuilding the service.
   */
  @Override
  public void initialiseRuntimeEnvironments() {
    Map configuration = muleAgentDescriptor.load();
    // Cast straight to String: a missing key gives null, and any other non-string value throws
    // ClassCastException.
    environment = (String) configuration.get(ENVIRONMENT_KEY);
    // Falls back to an empty map when the descriptor has no transports entry, so the provider is
    // never handed null for it.
    Map<String, Map<String, String>> transportConfiguration = getDescriptorConfiguration(configuration, TRANSPORTS_KEY);
    RuntimeEnvironmentProvider runtimeProvider = new DefaultRuntimeEnvironmentProvider(transportConfiguration,
                                                                                       environment);

    runtimeEnvironments = runtimeProvider.getRuntimeEnvironment();
  }

  @Override
  public void setMuleInstanceManager(MuleInstanceManager muleInstanceManager) {
    this.muleInstanceManager = muleInstanceManager;
  }

  /**
   * One Component per service, carrying its id and current isEnabled value, in the iteration order
   * of the injected map; an empty map gives an empty list.
   */
  @Override
  public List<Component> getServiceStatus() {
    List<Component> serviceStatus = new LinkedList<>();
    for (Map.Entry<String, MuleAgentService> service : services.entrySet()) {
      serviceStatus.add(new Component(service.getKey(), service.getValue().isEnabled()));
    }
    return serviceStatus;
  }

  /**
   * Same shape as getServiceStatus, built from the internal handler map.
   */
  @Override
  public List<Component> getInternalHandlerStatus() {
    List<Component> internalHandlerStatus = new LinkedList<>();
    for (Map.Entry<String, InternalMessageHandler> internalHandler : internalHandlers.entrySet()) {
      internalHandlerStatus.add(new Component(internalHandler.getKey(), internalHandler.getValue().isEnabled()));
    }
    return internalHandlerStatus;
  }

  /**
   * Same shape again, built from the external handler map.
   */
  @Override
  public List<Component> getExternalHandlerStatus() {
    List<Component> externalHandlerStatus = new LinkedList<>();
    for (Map.Entry<String, ExternalMessageHandler> externalHandler : externalHandlers.entrySet()) {
      externalHandlerStatus.add(new Component(externalHandler.getKey(), externalHandler.getValue().isEnabled()));
    }
    return externalHandlerStatus;
  }

  /**
   * Merges the per-component configuration of all three maps into one map keyed by id. The loops
   * run over services, then internal handlers, then external handlers, so an id present in more
   * than one map keeps the entry from the last loop that saw it. For example, an id shared by a
   * service and an external handler ends up with the external handler's configuration.
   */
  @Override
  public Map<String, Object> getConfiguration() {
    Map<String, Object> configuration = new HashMap<>();
    for (String service : services.keySet()) {
      configuration.put(service, getServiceConfiguration(service));
    }
    for (String internalHandler : internalHandlers.keySet()) {
      configuration.put(internalHandler, getInternalHandlerConfiguration(internalHandler));
    }
    for (String externalHandler : externalHandlers.keySet()) {
      configuration.put(externalHandler, getExternalHandlerConfiguration(externalHandler));
    }
    return configuration;
  }

  /**
   * Applies the switch in three steps: it calls enable on the component, runs the post-configure
   * hooks for it, then writes the enabled field directly and records the value in the descriptor.
   * An unknown id throws NoSuchElementException before anything changes.
   */
  @Override
  public void switchComponent(String componentId, boolean enable) throws AgentEnableOperationException, NoSuchElementException {
    Switcher component = findComponent(componentId);
    component.enable(enable);
    PostConfigureInfo postConfigureInfo = new PostConfigureInfo(componentId, component, component.getClass());
    postConfigureRunner.run(postConfigureInfo);

    Field field = ReflectionUtils.findField(component.getClass(), "enabled");
    // setAccessible lets the reflective write reach a private field. If the write still fails,
    // only a warning is logged and the descriptor is updated anyway.
    field.setAccessible(true);
    try {
      field.set(component, enable);
    } catch (IllegalAccessException e) {
      LOGGER.warn("Unable to switch enable/disable for component: {}", componentId);
      LOGGER.debug(e);
    }
    muleAgentDescriptor.setFieldValue(component.getClass(), field, enable);
  }

  /**
   * Change, update and delete differ only in which builder operation they pick. Each resolves the
   * component, runs the manager, and then reports the resulting configuration if the component
   * supports reporting; an exception from the manager skips the report.
   */
  public void changeConfiguration(String componentId, Map fromConfiguration)
      throws AgentEnableOperationException, ComponentOperationException, NoSuchFieldException {
    Switcher component = findComponent(componentId);
    ComponentManager componentManager =
        componentManagerBuilder.from(component, muleAgentDescriptor, gson, postConfigureRunner)
            .buildChangeOperation(fromConfiguration)
            .build();
    componentManager.execute();
    reportCurrentConfiguration(componentId, component);
  }

  /**
   * Same flow as changeConfiguration, using the update operation.
   */
  public void updateConfiguration(String componentId, Map fromConfiguration)
      throws AgentEnableOperationException, ComponentOperationException, NoSuchFieldException {
    Switcher component = findComponent(componentId);
    ComponentManager componentManager =
        componentManagerBuilder.from(component, muleAgentDescriptor, gson, postConfigureRunner)
            .buildUpdateOperation(fromConfiguration)
            .build();
    componentManager.execute();
    reportCurrentConfiguration(componentId, component);
  }

  /**
   * Same flow as changeConfiguration, using the delete operation.
   */
  public void deleteConfiguration(String componentId, Map fromConfiguration)
      throws AgentEnableOperationException, ComponentOperationException, NoSuchFieldException {
    Switcher component = findComponent(componentId);
    ComponentManager componentManager =
        componentManagerBuilder.from(component, muleAgentDescriptor, gson, postConfigureRunner)
            .buildDeleteOperation(fromConfiguration)
            .build();
    componentManager.execute();
    reportCurrentConfiguration(componentId, component);
  }

  /**
   * Every supplied array is validated against the application name before the manager is built, so
   * an exception thrown by validation ends the call before any operation executes.
   */
  public void changeConfiguration(String componentId, Map<String, ApplicationConfiguration[]> fromConfiguration,
                                  String applicationName)
      throws AgentEnableOperationException,
      ComponentOperationException, NoSuchFieldException {
    Switcher component = findComponent(componentId);
    fromConfiguration.entrySet().stream()
        .forEach(e -> ApplicationConfigurationWrapper.create(e.getValue(), applicationName).validate());

    ComponentManager componentManager =
        componentManagerBuilder.from(component, muleAgentDescriptor, gson, postConfigureRunner)
            .buildChangeOperation(fromConfiguration, applicationName)
            .build();
    componentManager.execute();
    reportCurrentConfiguration(componentId, component);
  }

  /**
   * Resolves which field of the component holds application configurations, wraps the single value
   * in a one-element array and hands off to the array overload, which looks the component up a
   * second time.
   */
  public void updateApplicationConfiguration(String componentId, ApplicationConfiguration fromConfiguration,
                                             String applicationName)
      throws NoSuchElementException,
      NoSuchFieldException, ComponentOperationException,
      AgentEnableOperationException {
    Switcher component = findComponent(componentId);
    Field field = ComponentWrapper.create(component).findApplicationConfigurationField();
    ApplicationConfiguration[] valueAsArray = new ApplicationConfiguration[] {fromConfiguration};

    updateApplicationConfiguration(componentId, field.getName(), valueAsArray, applicationName);
  }

  /**
   * The caller names the field directly; the value is wrapped in a one-element array for the array
   * overload.
   */
  public void updateApplicationConfiguration(String componentId, String fieldName, ApplicationConfiguration fromConfiguration,
                                             String applicationName)
      throws ComponentOperationException,
      NoSuchFieldException, AgentEnableOperationException {
    ApplicationConfiguration[] valueAsArray = new ApplicationConfiguration[] {fromConfiguration};
    updateApplicationConfiguration(componentId, fieldName, valueAsArray, applicationName);
  }

  /**
   * Validates the array, then runs an update for one field through a single-entry map, with
   * restart disabled on the builder. Unlike the other edit methods, it sends no configuration
   * notification afterwards.
   */
  public void updateApplicationConfiguration(String componentId, String fieldName,
                                             ApplicationConfiguration[] fromConfiguration,
                                             String applicationName)
      throws ComponentOperationException,
      NoSuchFieldException, IllegalArgumentException, AgentEnableOperationException {
    Switcher component = findComponent(componentId);

    ApplicationConfigurationWrapper.create(fromConfiguration, applicationName).validate();
    Map<String, ApplicationConfiguration[]> componentConfiguration =
        Collections.singletonMap(fieldName, fromConfiguration);
    ComponentManager componentManager =
        componentManagerBuilder.from(component, muleAgentDescriptor, gson, postConfigureRunner)
            .disableRestart()
            .buildUpdateOperation(componentConfiguration, applicationName)
            .build();
    componentManager.execute();
  }

  /**
   * Returns null when the descriptor has no fragment for the application. Otherwise it returns the
   * fragment's services entry, which is itself null if the fragment lacks that key.
   */
  @Override
  public Map<String, Map<String, List<Map>>> loadApplicationConfigurationsFromDescriptor(String applicationName)
      throws AgentEnableOperationException,
      IllegalClassFormatException, InvocationTargetException {
    Map<String, Map<String, Map<String, List<Map>>>> fragment = muleAgentDescriptor.loadFromFragment(applicationName);
    if (fragment == null) {
      return null;
    }
    return fragment.get("services");
  }

  /**
   * Same flow as changeConfiguration, using the replace operation.
   */
  public void replaceConfiguration(String componentId, Map<String, Object> fromConfiguration)
      throws AgentEnableOperationException, ComponentOperationException, NoSuchFieldException, InvalidFieldException {
    Switcher component = findComponent(componentId);
    ComponentManager componentManager =
        componentManagerBuilder.from(component, muleAgentDescriptor, gson, postConfigureRunner)
            .buildReplaceOperation(fromConfiguration)
            .build();
    componentManager.execute();
    reportCurrentConfiguration(componentId, component);
  }

  /**
   * Replace operation scoped to one application's configuration arrays. Unlike the application
   * variant of changeConfiguration, the arrays are not validated here first.
   */
  public void replaceConfiguration(String componentId, Map<String, ApplicationConfiguration[]> fromConfiguration,
                                   String applicationName)
      throws AgentEnableOperationException,
      ComponentOperationException, NoSuchFieldException {
    Switcher component = findComponent(componentId);
    ComponentManager componentManager =
        componentManagerBuilder.from(component, muleAgentDescriptor, gson, postConfigureRunner)
            .buildReplaceOperation(fromConfiguration, applicationName)
            .build();
    componentManager.execute();
    reportCurrentConfiguration(componentId, component);
  }

  /**
   * Delegates to the descriptor; an IllegalAccessException from it propagates to the caller.
   */
  public void removeApplicationConfiguration(String applicationName) throws IllegalAccessException {
    muleAgentDescriptor.removeApplicationConfigurationFile(applicationName);
  }

  /**
   * Tries services, then internal handlers, then external handlers, and returns the first hit. The
   * private getters return null only when the id is missing from their map, so presence alone
   * decides. An id registered both as a service and as an internal handler yields the service
   * configuration, and an id in none of the maps throws NoSuchElementException.
   */
  public Map<String, Object> getConfiguration(String componentId) throws IllegalStateException, NoSuchElementException {
    Map<String, Object> configuration = getServiceConfiguration(componentId);
    if (configuration != null) {
      return configuration;
    }
    configuration = getInternalHandlerConfiguration(componentId);
    if (configuration != null) {
      return configuration;
    }
    configuration = getExternalHandlerConfiguration(componentId);
    if (configuration != null) {
      return configuration;
    }
    throw new NoSuchElementException(String.format("Component %s does not exist.", componentId));

  }

  /**
   * Creates one AddressInfo per address per interface, with no filtering, so loopback and IPv6
   * addresses are included as the platform returns them. If enumerating interfaces fails, the
   * error is logged and an empty list comes back instead of an exception.
   */
  @Override
  public List<AddressInfo> listAddresses() {
    List<AddressInfo> addresses = new LinkedList<>();
    Enumeration<NetworkInterface> interfaces;
    try {
      interfaces = NetworkInterface.getNetworkInterfaces();
    } catch (SocketException e) {
      LOGGER.error("An error occurred while reading the network interfaces: {}", e.getMessage());
      LOGGER.debug(e);
      return addresses;
    }
    while (interfaces.hasMoreElements()) {
      NetworkInterface inet = interfaces.nextElement();
      Enumeration<InetAddress> inetIps = inet.getInetAddresses();
      while (inetIps.hasMoreElements()) {
        InetAddress address = inetIps.nextElement();
        AddressInfo addressInfo = new AddressInfo();
        addressInfo.setIp(address.getHostAddress());
        addressInfo.setNetworkInterface(inet.getName());
        addresses.add(addressInfo);
      }
    }
    return addresses;
  }

  /**
   * The flag is only stored here; within this class, only isMuleStarted reads it.
   */
  @Override
  public void setMuleStarted(boolean isStarted) {
    muleStarted.set(isStarted);
  }

  @Override
  public boolean isMuleStarted() {
    return muleStarted.get();
  }

  public String getMuleVersion() {
    return runtimeVersionService.getRuntimeVersion();
  }

  @Deprecated
  public String getGatewayVersion() {
    return runtimeVersionService.getGatewayVersion();
  }

  @Override
  public ServerType getServerType() {
    // The gateway check comes first: any runtime the version service reports as a gateway is
    // GATEWAY, and everything else is MULE.
    if (runtimeVersionService.isGateway()) {
      return ServerType.GATEWAY;
    }
    return ServerType.MULE;
  }

  /**
   * Returns the expiration as decimal milliseconds since the epoch; for example, a Date whose
   * getTime is 1500 gives "1500". The result is an empty string when the license service has no
   * expiration date.
   */
  public String getMuleLicenseExpirationDate() {
    Date expirationDate = muleLicenseUtils.getExpirationDate();
    if (expirationDate != null) {
      return Long.toString(expirationDate.getTime());
    }
    return "";
  }

  /**
   * This getter and the three after it read straight from the certificate details created at
   * construction.
   */
  public String getMuleServerId() {
    return certDetails.getServerId();
  }

  public String getMuleContextId() {
    return certDetails.getContextId();
  }

  public Certificate[] getMuleCertChain() {
    return certDetails.getCertChain();
  }

  public java.security.Key getMulePrivateKey() {
    return certDetails.getPrivateKey();
  }

  /**
   * Finds the jar holding this class through the URL of its own .class resource and reads
   * Specification-Version from that jar's manifest. Outside a jar, or when the manifest can't be
   * read, the result is an empty string; a manifest without that attribute gives null.
   */
  public String getAgentVersion() {
    Class clazz = this.getClass();
    String className = clazz.getSimpleName() + ".class";
    String classPath = clazz.getResource(className).toString();
    if (!classPath.startsWith("jar")) {
      // Class not from JAR
      return "";
    }
    // Keeps everything up to and including the last "!" and appends the manifest path, so
    // jar:file:/x/agent.jar!/com/a/C.class becomes jar:file:/x/agent.jar!/META-INF/MANIFEST.MF.
    String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) +
        "/META-INF/MANIFEST.MF";
    Manifest manifest;
    // try-with-resources closes the manifest stream on both the normal path and the IOException
    // path.
    try (InputStream manifestStream = new URL(manifestPath).openStream()) {
      manifest = new Manifest(manifestStream);
      Attributes attr = manifest.getMainAttributes();
      return attr.getValue("Specification-Version");
    } catch (IOException e) {
      return "";
    }
  }

  /**
   * The values come from the os.name, os.arch and os.version system properties, read through
   * SystemUtils.
   */
  public Map<String, String> getOSInformation() {
    Map<String, String> osInfo = new HashMap<>();
    osInfo.put("name", SystemUtils.OS_NAME);
    osInfo.put("architecture", SystemUtils.OS_ARCH);
    osInfo.put("version", SystemUtils.OS_VERSION);

    return osInfo;
  }

  /**
   * Builds two nested maps, "runtime" and "specification", each with name and version keys; only
   * the specification map also carries a vendor.
   */
  public Map<String, Map<String, String>> getJavaInformation() {
    Map<String, Map<String, String>> javaInfo = new HashMap<>();
    Map<String, String> runtime = new HashMap<>();
    runtime.put("name", SystemUtils.JAVA_RUNTIME_NAME);
    runtime.put("version", SystemUtils.JAVA_RUNTIME_VERSION);

    javaInfo.put("runtime", runtime);

    Map<String, String> specification = new HashMap<>();
    specification.put("name", SystemUtils.JAVA_SPECIFICATION_NAME);
    specification.put("vendor", SystemUtils.JAVA_SPECIFICATION_VENDOR);
    specification.put("version", SystemUtils.JAVA_SPECIFICATION_VERSION);

    javaInfo.put("specification", specification);

    return javaInfo;
  }

  /**
   * Binds a server socket on the port and releases it at once. Any exception yields false, whether
   * the port is in use, not permitted or out of range, such as 70000. Port 0 lets the system pick
   * a free port, so it binds and returns true unless socket creation itself fails. The answer
   * reflects only that moment.
   */
  public boolean isPortAvailable(int port) {
    try {
      ServerSocket socket = new ServerSocket(port);
      socket.close();
      return true;
    } catch (Exception e) {
      LOGGER.debug(e);
    }
    return false;
  }

  /**
   * Stops the instance with exit code 0. Any failure, including a manager not yet set through
   * setMuleInstanceManager, is wrapped in RuntimeShutdownException.
   */
  public void shutdownRuntime() throws RuntimeShutdownException {
    try {
      muleInstanceManager.stop(SHUTDOWN_EXIT_CODE);
    } catch (Exception ex) {
      throw new RuntimeShutdownException(ex);
    }
  }

  /**
   * Uses the same wrapping as shutdownRuntime, with RuntimeRestartException.
   */
  public void restartRuntime() throws RuntimeRestartException {
    try {
      muleInstanceManager.restart();
    } catch (Exception ex) {
      throw new RuntimeRestartException(ex);
    }
  }

  /**
   * Generates a new key pair, builds a renewal request from it and sends it to the auth proxy with
   * PUT /mule/servers. It then backs up the current JKS in the configuration folder and creates a
   * new JKS from the response body and the same key pair. The status code is only logged before
   * the body is passed on. Any Throwable, Errors included, is logged and rethrown as
   * AgentCertificateException.
   */
  public void renewAgentCertificate() throws AgentCertificateException {
    try {
      LOGGER.debug("Renew certificate - starting");
      String confFolder = System.getProperty(CONFIGURATION_FOLDER_PROPERTY);
      LOGGER.debug("Renew certificate - opening conf folder: {}", confFolder);
      // If the configuration-folder property is unset, new File throws NullPointerException, which
      // the catch below wraps like any other failure.
      File confFolderFile = new File(confFolder);

      LOGGER.debug("Renew certificate - generating keypair");
      KeyPair keyPair = agentCertificateManagerService.generateKeyPair();

      LOGGER.debug("Renew certificate - generating certificate request");
      CertificateRenewalRequest certificateRenewalRequest =
          agentCertificateManagerService.getRenewAgentCertificateRequest(keyPair);

      LOGGER.debug("Renew certificate - requesting certification renewal to AuthProxy");
      AuthenticationProxyClient authenticationProxyClient = authProxyClientProvider.getClient(confFolder);
      Response response = authenticationProxyClient.put("/mule/servers",
                                                        certificateRenewalRequest);
      LOGGER.debug("Renew certificate - AuthProxy response: {}", response.getStatusCode());

      LOGGER.debug("Renew certificate - creating certificate backup");
      // The backup runs after the proxy has answered, so an exception from the request step ends
      // the method before either JKS step runs.
      agentCertificateManagerService.backupJKS(confFolderFile);

      LOGGER.debug("Renew certificate - generating certificate");
      // Reuses the key pair from the request step rather than generating another.
      agentCertificateManagerService.generateJKS(confFolderFile, response.getResponseBodyAsStream(), keyPair);

      LOGGER.debug("Renew certificate - success");
    } catch (Throwable e) {
      LOGGER.error("Unable to renew the agent certificate.", e);
      throw new AgentCertificateException(e);
    }
  }

  /**
   * Only components implementing ReportConfiguration are reported. Each handler is called in its
   * own try block, so a failing handler is logged and stops neither the remaining handlers nor the
   * edit that triggered the report.
   */
  private void reportCurrentConfiguration(String componentId, Switcher component) {
    if (component instanceof ReportConfiguration) {
      // The notification carries the id, the current enabled state and the same configurableFields
      // map that getComponentConfiguration returns.
      ConfigurationNotification notification =
          new ConfigurationNotification(componentId, component.isEnabled(), getComponentConfiguration(component));
      for (InternalMessageHandler<ConfigurationNotification> handler : configurationNotificationHandlers) {
        try {
          handler.handle(notification);
        } catch (Exception e) {
          LOGGER.warn("Unable to report the current configuration for component {}.", componentId,
                      ExceptionUtils.getRootCauseMessage(e));
          LOGGER.debug(e);
        }
      }
    }
  }

  /**
   * Returns null when the id is not a service. Otherwise it starts from the configurable fields
   * and adds serviceHandlerTypes, plus one injectedHandlers entry for each internal handler of the
   * service whose class chain declares a parameterized InternalMessageHandler interface.
   */
  private Map<String, Object> getServiceConfiguration(String componentId) {
    if (services.containsKey(componentId)) {
      MuleAgentService service = services.get(componentId);
      Map<String, Object> serviceConfiguration = getComponentConfiguration(service);
      List<InjectedHandler> injectedHandlers = new ArrayList<>();

      // For a handler class annotated @Named("x.y"), the path is /mule/agent/x.y/configuration.
      for (InternalMessageHandler internalHandler : service.getInternalHandlers()) {
        // Internal Handler Path
        String path = "/mule/agent/" +
            internalHandler.getClass().getAnnotation(Named.class).value() +
            "/configuration";

        //Get Actual type of Internal Handler Interface
        Type internalHandlerInterface = null;
        // Used as a stack: push adds at the head and poll removes from the head, so the first
        // class polled is the last one pushed.
        Deque<Class> hierarchy = new LinkedList<>();
        Class sub = internalHandler.getClass();
        Class superc = sub.getSuperclass();

        // Walks up from the handler's concrete class until a class directly declares a
        // parameterized interface assignable to InternalMessageHandler. Every class passed on the
        // way is queued, the one nearest the declaring class first, for resolving a type variable
        // below.
        while (sub != null) {
          for (Type interfaze : Arrays.asList(sub.getGenericInterfaces())) {
            if (interfaze instanceof ParameterizedType) {
              // The check is on the raw type, so an interface that extends InternalMessageHandler
              // also counts. If one class declares several matches, the last one in declaration
              // order is kept.
              if (InternalMessageHandler.class.isAssignableFrom((Class) ((ParameterizedType) interfaze).getRawType())) {
                internalHandlerInterface = interfaze;
              }
            }
          }
          if (internalHandlerInterface != null) {
            break;
          } else {
            hierarchy.push(sub);
            sub = superc;
            // Moves both pointers up one level; passing Object, whose superclass is null, ends the
            // walk with no match.
            superc = sub == null ? null : sub.getSuperclass();
          }
        }
        // Handlers with no matching parameterized interface are left out of injectedHandlers.
        if (internalHandlerInterface == null) {
          continue;
        }
        Type internalHandlerType = ((ParameterizedType) internalHandlerInterface).getActualTypeArguments()[0];
        Class implementerClass = hierarchy.poll();
        // Resolves a type variable by stepping down the queued subclasses and reading argument 0
        // of each one's generic superclass. For example, if Base<T> implements
        // InternalMessageHandler<T> and Sink extends Base<Event>, the queue holds Sink and T is
        // found. Sink's superclass type Base<Event> then gives Event, and the loop stops.
        while (internalHandlerType instanceof TypeVariable) {
          internalHandlerType =
              ((ParameterizedType) implementerClass.getGenericSuperclass()).getActualTypeArguments()[0];
          implementerClass = hierarchy.poll();
        }

        // Create a new InjectedHandler object and add it to the list
        injectedHandlers.add(new InjectedHandler(internalHandler.getClass().getName(),
                                                 path,
                                                 internalHandlerType.toString()));
      }

      // Add newly added information
      serviceConfiguration.put("serviceHandlerTypes", getServiceHandlerTypes(service));
      // Each injectedHandlers entry records the handler class name, its path and its message type
      // as Type.toString text, such as "class com.a.Event" for a plain class.
      serviceConfiguration.put("injectedHandlers", injectedHandlers);

      return serviceConfiguration;
    }
    return null;
  }

  private Map<String, Object> getInternalHandlerConfiguration(String componentId) {
    if (internalHandlers.containsKey(componentId)) {
      return getComponentConfiguration(internalHandlers.get(componentId));
    }
    return null;
  }

  private Map<String, Object> getExternalHandlerConfiguration(String componentId) {
    if (externalHandlers.containsKey(componentId)) {
      return getComponentConfiguration(externalHandlers.get(componentId));
    }
    return null;
  }

  private Map<String, Object> getComponentConfiguration(Object component) {
    Map<String, Object> properties = new HashMap<>();
    List<ConfigurableField> configurableFields = new ArrayList<>();
    ReflectionUtils.doWithFields(component.getClass(),
                                 field -> {
                                   Configurable annotation = field.getAnnotation(Configurable.class);
                                   boolean isPassword = field.getAnnotation(Password.class) != null;
                                   if (annotation != null && !isPassword) {
                                     field.setAccessible(true);
                                     try {
                                       Object fieldValue = field.get(component);
                                       ConfigurableField configurableField =
                                           new ConfigurableField(field.getName(), field.getType(), fieldValue,
                                                                 annotation.type(),
                                                                 annotation.description());
                                       // Fields are de-duplicated by name, so when a field name
                                       // appears again in the hierarchy, the first one
                                       // doWithFields visits is kept. Fields that can't be read
                                       // are silently left out.
                                       boolean found = false;
                                       for (ConfigurableField existingField : configurableFields) {
                                         if (existingField.getName().equals(configurableField.getName())) {
                                           found = true;
                                         }
                                       }
                                       if (!found) {
                                         configurableFields.add(configurableField);
                                       }
                                     } catch (IllegalAccessException ignore) {
                                     }
                                   }
                                 });
    properties.put("configurableFields", configurableFields);
    return properties;
  }


  // Build a list of serviceHandlerType class names defined in a parameterized Service
  private List<String> getServiceHandlerTypes(MuleAgentService service) {
    List<String> serviceHandlerTypes = new ArrayList<>();
    // Looks only at fields annotated with javax.inject.Inject. For each parameterized field type,
    // every type argument that is exactly InternalMessageHandler<X> contributes X as text; for
    // example, Set<InternalMessageHandler<Event>> adds "class com.a.Event". A subinterface of
    // InternalMessageHandler is not matched, because the raw type is compared with equals.
    ReflectionUtils.doWithFields(service.getClass(), field -> {
      Inject annotation = field.getAnnotation(Inject.class);
      if (annotation != null) {
        Type genericFieldType = field.getGenericType();
        // Verifies that a field has a parameterized type
        if (genericFieldType instanceof ParameterizedType) {
          ParameterizedType parameterizedType = (ParameterizedType) genericFieldType;
          // Gets a list of Type objects that represent the actual type arguments of the parameterized type
          Type[] fieldArgTypes = parameterizedType.getActualTypeArguments();
          for (Type fieldArgType : fieldArgTypes) {
            // verifies that the Type object is also a parameterized type
            if (fieldArgType instanceof ParameterizedType) {
              // gets the raw type and confirms that it's an InternalMessageHandler
              if (((ParameterizedType) fieldArgType).getRawType().equals(InternalMessageHandler.class)) {
                // add class name of serviceHandlerType to list
                serviceHandlerTypes
                    .add(((ParameterizedType) fieldArgType).getActualTypeArguments()[0].toString());
              }
            }
          }
        }
      }
    });
    return serviceHandlerTypes;
  }

  /**
   * Searches services, then internal handlers, then external handlers, so an id registered in
   * several maps resolves to the first of those that holds it. A missing id throws
   * NoSuchElementException with the id in the message rather than returning null.
   */
  @Override
  public Switcher findComponent(String componentId) throws NoSuchElementException {
    Switcher component = services.get(componentId);
    component = component == null ? internalHandlers.get(componentId) : component;
    component = component == null ? externalHandlers.get(componentId) : component;
    if (component == null) {
      throw new NoSuchElementException("Component " + componentId + " does not exist");
    }
    return component;
  }

  /**
   * Describes one handler injected into a service for the injectedHandlers list: its class name,
   * configuration path and message type text. As a non-static inner class, each instance also
   * holds a reference to this service.
   */
  private class InjectedHandler {

    private String name;
    private String path;
    private String type;

    public InjectedHandler(String name, String path, String type) {
      this.name = name;
      this.path = path;
      this.type = type;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getPath() {
      return path;
    }

    public void setPath(String path) {
      this.path = path;
    }

    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }
  }

  /**
   * This getter and getRuntimeEnvironments return null until initialiseRuntimeEnvironments has
   * run.
   */
  @Override
  public String getEnvironment() {
    return environment;
  }

  @Override
  public RuntimeEnvironment[] getRuntimeEnvironments() {
    return runtimeEnvironments;
  }

  /**
   * Returns the sub-map stored under the given key, or a new empty HashMap when the key is absent;
   * a non-map value fails the cast with ClassCastException.
   */
  private Map getDescriptorConfiguration(Map configuration, String service) {
    Map map = (Map) configuration.get(service);
    if (map == null) {
      return new HashMap<>();
    } else {
      return map;
    }
  }

  /**
   * Decrypts through the encryption service built at construction and returns the plaintext as a
   * fresh char array.
   */
  @Override
  public char[] decrypt(String value) throws AgentEncryptionException {
    return encryptorService.decrypt(value).toCharArray();
  }

  /**
   * Validates a raw map against the element type of the component's application configuration
   * array field, then converts the whole map to one instance of that type. Each key must name a
   * field declared on the element type, and its value must convert through JSON to that field's
   * type. The first key that fails either check throws InvalidConfigurationException.
   */
  public ApplicationConfiguration parseApplicationConfiguration(String componentId, Map<String, ?> fromConfiguration)
      throws NoSuchElementException, NoSuchFieldException, InvalidConfigurationException {
    Switcher component = findComponent(componentId);

    Field fieldInComponent = ComponentWrapper.create(component).findApplicationConfigurationField();

    // parse and validate the application configuration
    for (String fieldName : fromConfiguration.keySet()) {
      try {
        // if the field doesn't exist, a NoSuchFieldException is thrown
        Field fieldInConfiguration =
            fieldInComponent.getType().getComponentType().getDeclaredField(fieldName);

        // Round-trips the value through JSON to test it; for example, "abc" for an int field makes
        // Gson throw JsonSyntaxException, which is reported as an invalid value.
        String fieldValueInConfigurationAsString = gson.toJson(fromConfiguration.get(fieldName));

        // if the field has an invalid value, a JsonSyntaxException is thrown
        gson.fromJson(fieldValueInConfigurationAsString, fieldInConfiguration.getType());
      } catch (NoSuchFieldException e) {
        throw new InvalidConfigurationException(
                                                String.format(
                                                              "Invalid configuration for component '%s': reference '%s' does not exist",
                                                              componentId, fieldName));
      } catch (JsonSyntaxException e) {
        throw new InvalidConfigurationException(
                                                String.format(
                                                              "Invalid configuration for component '%s': reference '%s' has an invalid value. Reason: %s",
                                                              componentId, fieldName, e.getMessage()));
      }
    }

    // use GSON to parse the configuration into the object that the proxy requires
    String configurationAsString = gson.toJson(fromConfiguration);
    // With every key checked, the whole map is serialized once more and read as the element type.
    // Keys are checked but not required, so omitted fields are not an error.
    return (ApplicationConfiguration) gson.fromJson(configurationAsString, fieldInComponent.getType().getComponentType());
  }

  /**
   * Requires the field to be marked for dynamic configuration. A String input is taken as JSON
   * text as is, and anything else is serialized first. A String-typed field receives that text
   * unparsed, while other field types are read from it with Gson. For example, input 5 for a
   * String field yields "5", while an empty string for a non-String field makes Gson return null,
   * which throws IllegalArgumentException.
   */
  @Override
  public Object parseComponentConfiguration(String componentId, String fieldName, Object fromConfiguration)
      throws NoSuchElementException, NoSuchFieldException {
    Field fieldInComponent = findDynamicConfigurationFieldInComponent(componentId, fieldName);
    String configurationAsString;
    if (fromConfiguration instanceof String) {
      configurationAsString = (String)fromConfiguration;
    } else {
      configurationAsString = gson.toJson(fromConfiguration);
    }
    Object componentConfiguration;
    if (fieldInComponent.getType() == String.class) {
      componentConfiguration = configurationAsString;
    }
    else {
      componentConfiguration = gson.fromJson(configurationAsString, fieldInComponent.getType());
    }
    if (componentConfiguration == null) {
      throw new IllegalArgumentException(String.format("Unable to get field %s", fieldInComponent));
    }
    return componentConfiguration;
  }

  /**
   * The field must pass both the application-configuration check here and the
   * dynamic-configuration check inside parseComponentConfiguration before the parsed value is cast
   * to an array.
   */
  @Override
  public ApplicationConfiguration[] parseApplicationConfiguration(String componentId, String fieldName, Object fromConfiguration)
      throws NoSuchFieldException {
    findApplicationConfigurationFieldInComponent(componentId, fieldName);

    return (ApplicationConfiguration[]) parseComponentConfiguration(componentId, fieldName, fromConfiguration);
  }

  /**
   * Wraps the field lookup so that a missing field reports both names in its message; an unknown
   * component still surfaces as NoSuchElementException from findComponent.
   */
  private Field findFieldInComponent(String componentId, String fieldName)
      throws NoSuchElementException, NoSuchFieldException {
    Switcher component = findComponent(componentId);

    Field fieldInComponent;
    try {
      fieldInComponent = ComponentWrapper.create(component).findField(fieldName).toField();
    } catch (NoSuchFieldException e) {
      throw new NoSuchFieldException(String.format("'%s' does not exist in component '%s'",
                                                   fieldName,
                                                   componentId));
    }

    return fieldInComponent;
  }

  /**
   * Adds a check that the field accepts dynamic application configurations; otherwise it throws
   * NoSuchFieldException with a message naming the field and the component.
   */
  private Field findApplicationConfigurationFieldInComponent(String componentId, String fieldName)
      throws NoSuchFieldException, NoSuchElementException {
    Field fieldInComponent = findFieldInComponent(componentId, fieldName);

    boolean isApplicationConfigurationField =
        FieldWrapper.create(fieldInComponent).isDynamicApplicationConfiguration();

    if (!isApplicationConfigurationField) {
      throw new NoSuchFieldException(String.format("'%s' does not allow dynamic application configurations in component '%s'",
                                                   fieldName,
                                                   componentId));
    }

    return fieldInComponent;
  }

  /**
   * Same shape as the application variant, checking isDynamicConfiguration instead.
   */
  private Field findDynamicConfigurationFieldInComponent(String componentId, String fieldName)
      throws NoSuchElementException, NoSuchFieldException {
    Field fieldInComponent = findFieldInComponent(componentId, fieldName);

    boolean isDynamicConfigurationField =
        FieldWrapper.create(fieldInComponent).isDynamicConfiguration();

    if (!isDynamicConfigurationField) {
      throw new NoSuchFieldException(String.format("'%s' does not allow dynamic configuration for component '%s'",
                                                   fieldName,
                                                   componentId));
    }

    return fieldInComponent;
  }
}
