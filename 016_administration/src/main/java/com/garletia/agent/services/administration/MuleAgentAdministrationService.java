/*
 * Manages the agent's components (services, internal message handlers and external message
 * handlers), which it pulls from the Guice injector and finds by id in that lookup order. It
 * reports each component's enabled state and its @Configurable fields, and it changes those fields
 * by reflection. A change generally runs in this order: disable the component, convert and set the
 * values, persist them through muleAgentDescriptor, re-enable the component and run its
 * post-configuration, then notify the configuration handlers. It also answers host and runtime
 * queries: network addresses, OS and Java properties, versions, license expiry, whether a port is
 * free, shutdown, restart and agent certificate renewal. initialise() must run before anything
 * that touches the component maps or the descriptor, and setMuleInstanceManager() must run before
 * shutdownRuntime() or restartRuntime().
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
import com.garletia.agent.configuration.ConfigurationLevel;
import com.garletia.agent.configuration.DefaultRuntimeEnvironmentProvider;
import com.garletia.agent.configuration.NotRestartable;
import com.garletia.agent.configuration.Password;
import com.garletia.agent.configuration.ReportConfiguration;
import com.garletia.agent.configuration.RequiresRestart;
import com.garletia.agent.configuration.RuntimeEnvironmentProvider;
import com.garletia.agent.configuration.Type;
import com.garletia.agent.configuration.common.AuthProxyClientProvider;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;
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
import com.garletia.agent.exception.RuntimeRestartException;
import com.garletia.agent.exception.RuntimeShutdownException;
import com.garletia.agent.handlers.ExternalMessageHandler;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.jackson.SchedulerDeserializerSerializer;
import com.garletia.agent.security.FipsUtils;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.LicenseService;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.services.RuntimeVersionService;
import com.garletia.agent.services.Switcher;
import com.garletia.agent.util.DefaultLicenseService;
import com.garletia.agent.util.service.AgentCertificateManagerService;
import com.garletia.mule.runtime.module.plugin.api.management.MuleInstanceManager;
import com.garletia.mule.runtime.module.plugin.api.management.MuleInstanceManagerAware;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URL;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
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
import org.springframework.util.ReflectionUtils;

@Named("mule.agent.switcher.service")
@Singleton
public class MuleAgentAdministrationService implements AdministrationService, MuleInstanceManagerAware, Initialisable {

    private static final Logger LOGGER = LogManager.getLogger(MuleAgentAdministrationService.class);
    private static final String CONFIGURATION_FOLDER_PROPERTY = "mule.agent.configuration.folder";
    private static final String ENVIRONMENT_KEY = "environment";
    private static final String TRANSPORTS_KEY = "transports";
    private static final int SHUTDOWN_EXIT_CODE = 0;
    /**
     * Starts false and changes only through setMuleStarted; this class never reads it except in
     * isMuleStarted.
     */
    private AtomicBoolean muleStarted = new AtomicBoolean(false);
    /**
     * Built with the keystore type chosen by FipsUtils; it supplies the server and context ids
     * returned by getMuleServerId and getMuleContextId.
     */
    private DefaultCertificateDetails certDetails = new DefaultCertificateDetails(FipsUtils.getKeystoreType());

    /**
     * Stays null until setMuleInstanceManager is called; shutdownRuntime and restartRuntime wrap
     * the resulting exception if they are called before that.
     */
    MuleInstanceManager muleInstanceManager;
    /**
     * Keyed by component id; findComponent and getConfiguration(String) search this map before
     * internalHandlers and externalHandlers.
     */
    Map<String, MuleAgentService> services;
    Map<String, InternalMessageHandler> internalHandlers;
    Map<String, ExternalMessageHandler> externalHandlers;
    PostConfigureRunner postConfigureRunner;
    MuleAgentDescriptor muleAgentDescriptor;
    RuntimeVersionService runtimeVersionService;
    AgentCertificateManagerService agentCertificateManagerService;
    AuthProxyClientProvider authProxyClientProvider;
    /**
     * Every handler in this set receives the ConfigurationNotification built by
     * reportCurrentConfiguration after a successful change.
     */
    Set<InternalMessageHandler<ConfigurationNotification>> configurationNotificationHandlers;
    /**
     * Both this and runtimeEnvironments stay null until initialiseRuntimeEnvironments runs.
     */
    String environment;
    RuntimeEnvironment[] runtimeEnvironments;
    /**
     * Field-injected, so it is only usable from initialise() onward and not in the constructor.
     */
    @Inject
    private Injector injector;

    private Gson gson;
    private LicenseService muleLicenseUtils = new DefaultLicenseService();

    public MuleAgentAdministrationService() {
        // disableHtmlEscaping keeps characters such as <, > and = literal in the JSON text passed
        // to the descriptor; the Scheduler adapter controls how Scheduler values are turned into
        // and read from JSON.
        gson = new GsonBuilder()
                .disableHtmlEscaping()
                .registerTypeAdapter(Scheduler.class, new SchedulerDeserializerSerializer())
                .create();
    }

    @Override
    public void initialise() {
        // The anonymous TypeLiteral subclass keeps the generic Map type at runtime, so Guice
        // resolves the map binding of components rather than a raw Map.
        services = injector.getInstance(Key.get(new TypeLiteral<Map<String, MuleAgentService>>() {
        }));
        agentCertificateManagerService = injector.getInstance(AgentCertificateManagerService.class);
        internalHandlers = injector.getInstance(Key.get(new TypeLiteral<Map<String, InternalMessageHandler>>() {
        }));
        externalHandlers = injector.getInstance(Key.get(new TypeLiteral<Map<String, ExternalMessageHandler>>() {
        }));
        postConfigureRunner = injector.getInstance(PostConfigureRunner.class);
        muleAgentDescriptor = injector.getInstance(MuleAgentDescriptor.class);
        runtimeVersionService = injector.getInstance(RuntimeVersionService.class);
        agentCertificateManagerService = injector.getInstance(AgentCertificateManagerService.class);
        authProxyClientProvider = injector.getInstance(AuthProxyClientProvider.class);
        configurationNotificationHandlers = injector.getInstance(Key.get(new TypeLiteral<Set<InternalMessageHandler<ConfigurationNotification>>>() {
        }));

        // Has to run after muleAgentDescriptor is fetched above, because it loads the descriptor
        // straight away.
        initialiseRuntimeEnvironments();
    }

    /**
     * Loads the descriptor as a map, reads its "environment" value and its "transports" section,
     * which becomes an empty map when missing, and lets DefaultRuntimeEnvironmentProvider build
     * the environments from both.
     */
    public void initialiseRuntimeEnvironments() {
        Map configuration = muleAgentDescriptor.load();
        environment = (String) configuration.get(ENVIRONMENT_KEY);
        Map transportConfiguration = getDescriptorConfiguration(configuration, TRANSPORTS_KEY);
        RuntimeEnvironmentProvider runtimeProvider = new DefaultRuntimeEnvironmentProvider(transportConfiguration, environment);
        runtimeEnvironments = runtimeProvider.getRuntimeEnvironment();
    }

    @Override
    public void setMuleInstanceManager(MuleInstanceManager muleInstanceManager) {
        this.muleInstanceManager = muleInstanceManager;
    }

    /**
     * Builds one Component per service, holding its id and its current isEnabled(); the order
     * follows the iteration order of the injected map.
     */
    @Override
    public List<Component> getServiceStatus() {
        List<Component> serviceStatus = new LinkedList<>();
        for (Map.Entry<String, MuleAgentService> service : services.entrySet()) {
            serviceStatus.add(new Component(service.getKey(), service.getValue().isEnabled()));
        }
        return serviceStatus;
    }

    @Override
    public List<Component> getInternalHandlerStatus() {
        List<Component> internalHandlerStatus = new LinkedList<>();
        for (Map.Entry<String, InternalMessageHandler> internalHandler : internalHandlers.entrySet()) {
            internalHandlerStatus.add(new Component(internalHandler.getKey(), internalHandler.getValue().isEnabled()));
        }
        return internalHandlerStatus;
    }

    @Override
    public List<Component> getExternalHandlerStatus() {
        List<Component> externalHandlerStatus = new LinkedList<>();
        for (Map.Entry<String, ExternalMessageHandler> externalHandler : externalHandlers.entrySet()) {
            externalHandlerStatus.add(new Component(externalHandler.getKey(), externalHandler.getValue().isEnabled()));
        }
        return externalHandlerStatus;
    }

    /**
     * Merges all three kinds of component into one map keyed by id; because the loops run
     * services, internal and then external, an id in more than one map ends up with the external
     * handler's entry.
     */
    @Override
    public Map<String, Object> getConfiguration() {
        Map<String, Object> configuration = new HashMap<String, Object>();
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
     * Precondition: the component class or one of its superclasses must have a field named
     * "enabled", since findField returns null otherwise and setAccessible is then called on null.
     */
    @Override
    public void switchComponent(String componentId, boolean enable) throws AgentEnableOperationException, NoSuchElementException {
        Switcher component = findComponent(componentId);
        // The component is switched first and post-configured next; the field write below only
        // makes sure the value that setFieldValue persists matches the new state.
        component.enable(enable);

        PostConfigureInfo postConfigureInfo = new PostConfigureInfo(componentId, component, component.getClass());
        postConfigureRunner.run(postConfigureInfo);

        Field field = ReflectionUtils.findField(component.getClass(), "enabled");
        field.setAccessible(true);
        try {
            field.set(component, enable);
        } catch (IllegalAccessException e) {
            LOGGER.warn("Unable to switch enable/disable for component: {}", componentId);
            LOGGER.debug(e);
        }

        // Persists the value to the descriptor, so the switch survives the descriptor being loaded
        // again.
        muleAgentDescriptor.setFieldValue(component.getClass(), field, enable);
    }

    private void applyConfiguration(String componentId, Map rootNode, ComponentConfigurationAction action) throws IllegalClassFormatException, IllegalArgumentException, IllegalStateException, NoSuchElementException, AgentEnableOperationException, InvocationTargetException {
        Switcher component = findComponent(componentId);
        boolean wasDisabled = false;
        if (!isNotRestartable(component)) {
            wasDisabled = disableComponent(componentId, component);
        }
        try {
            Map<String, String> flatComponentConfiguration = flattenComponentConfiguration(rootNode);
            for (String attribute : flatComponentConfiguration.keySet()) {
                // findField searches the class and its superclasses for an exact name match, so
                // the key "frequency" only applies to a field named "frequency".
                Field field = ReflectionUtils.findField(component.getClass(), attribute);

                if (field == null) {
                    LOGGER.debug("Could not modify the field {}: it does not exist for the component {}.", attribute, componentId);
                    continue;
                }

                if (fieldAllowDynamicConfiguration(field)) {
                    // The key and the field name are the same string here, so looking up by
                    // field.getName() gets the flattened value for this attribute.
                    Object newValue = buildComponentObjectConfiguration(field, flatComponentConfiguration.get(field.getName()));
                    applyDynamicConfiguration(component, field, newValue, action);
                }
            }
        } catch (RuntimeException | IllegalClassFormatException | InvocationTargetException e) {
            enableComponent(componentId, component, wasDisabled);
            throw e;
        }
        // A @NotRestartable component was never disabled, so it gets its post-configuration
        // directly; any other component gets it through enableComponent, and only if this call
        // disabled it.
        if (isNotRestartable(component)) {
            runComponentPostConfiguration(componentId, component);
        } else {
            enableComponent(componentId, component, wasDisabled);
        }
        // Runs only after every field has been applied and the component's enabled state restored.
        reportCurrentConfiguration(componentId, component);
    }

    /**
     * REPLACE always writes the converted value straight into the field.
     */
    public void changeConfiguration(String componentId, Map rootNode) throws IllegalClassFormatException, IllegalArgumentException, IllegalStateException, NoSuchElementException, AgentEnableOperationException, InvocationTargetException, SecurityException {
        applyConfiguration(componentId, rootNode, ComponentConfigurationAction.REPLACE);
    }

    public void updateConfiguration(String componentId, Map rootNode) throws IllegalClassFormatException, IllegalArgumentException, IllegalStateException, NoSuchElementException, AgentEnableOperationException, InvocationTargetException, SecurityException {
        applyConfiguration(componentId, rootNode, ComponentConfigurationAction.UPDATE);
    }

    public void deleteConfiguration(String componentId, Map rootNode) throws IllegalClassFormatException, IllegalArgumentException, IllegalStateException, NoSuchElementException, AgentEnableOperationException, InvocationTargetException, SecurityException {
        applyConfiguration(componentId, rootNode, ComponentConfigurationAction.DELETE);
    }

    /**
     * Converts the flattened string into the field's type through the descriptor; a null result
     * raises IllegalClassFormatException, which applyConfiguration answers by re-enabling the
     * component and rethrowing.
     */
    private Object buildComponentObjectConfiguration(Field field, String value) throws IllegalClassFormatException {
        Object newValue = muleAgentDescriptor.getStringFieldValue(field, value);
        if (newValue == null) {
            throw new IllegalClassFormatException(String.format("Unable to to extract value of %s from provided Configuration.", field.getName()));
        }
        return newValue;
    }

    private void applyDynamicConfiguration(Switcher component, Field field, Object newValue, ComponentConfigurationAction action) throws InvocationTargetException {
        try {
            if (fieldAllowDynamicConfiguration(field)) {
                assertIfNotRestartableComponent(component, field);
                field.setAccessible(true);
                applyValueToComponentFieldObject(action, component, field, newValue);
                // Persists the value read back from the field rather than newValue, so after an
                // update or delete method the stored value is whatever the component ended up
                // holding.
                applyValueToAgentDescriptorYaml(component, field);
                restartFieldIfRequired(component, field, newValue);
            }
        } catch (IllegalAccessException e) {
            LOGGER.warn("Could not modify the field {}.", field.getName());
            LOGGER.debug(e);
        } catch (JsonSyntaxException | NullPointerException e) {
            LOGGER.warn("Could not modify the field {}: Invalid JSON format or value.", field.getName());
            LOGGER.debug(e);
            throw new IllegalArgumentException();
        }
    }

    /**
     * The update method wins for UPDATE and the delete method wins for DELETE; every other case,
     * REPLACE included, sets the field directly.
     */
    private void applyValueToComponentFieldObject(ComponentConfigurationAction action, Switcher component, Field field, Object newValue) throws IllegalAccessException, InvocationTargetException {
        if (mustCallUpdateMethod(action, field)) {
            invokeUpdateMethod(component, field, newValue);
        } else if (mustCallDeleteMethod(action, field)) {
            invokeDeleteMethod(component, field, newValue);
        } else {
            field.set(component, newValue);
        }
    }

    private void applyValueToAgentDescriptorYaml(Switcher component, Field field) throws IllegalAccessException {
        muleAgentDescriptor.setFieldValue(component.getClass(), field, field.get(component));
    }

    private void invokeUpdateMethod(Switcher component, Field field, Object newValue) throws IllegalAccessException, InvocationTargetException {
        Configurable annotation = field.getAnnotation(Configurable.class);
        Method restartConfiguration = ReflectionUtils.findMethod(component.getClass(), annotation.update(), new Class[]{Object.class});
        restartConfiguration.invoke(component, newValue);
    }

    private void invokeDeleteMethod(Switcher component, Field field, Object newValue) throws IllegalAccessException, InvocationTargetException {
        Configurable annotation = field.getAnnotation(Configurable.class);
        Method method = ReflectionUtils.findMethod(component.getClass(), annotation.delete(), new Class[]{Object.class});
        method.invoke(component, newValue);
    }

    /**
     * The start method takes the new value as its one Object argument, so the component can
     * restart with the configuration that was just applied.
     */
    private void invokeStartMehtod(Switcher component, Field field, Object configurationToRestart) throws IllegalAccessException, InvocationTargetException {
        RequiresRestart annotation = field.getAnnotation(RequiresRestart.class);
        Method method = ReflectionUtils.findMethod(component.getClass(), annotation.start(), new Class[]{Object.class});
        method.invoke(component, configurationToRestart);
    }

    /**
     * The stop method is looked up with no parameters and is invoked with no arguments.
     */
    private void invokeStopMethod(Switcher component, Field field) throws IllegalAccessException, InvocationTargetException {
        RequiresRestart annotation = field.getAnnotation(RequiresRestart.class);
        Method method = ReflectionUtils.findMethod(component.getClass(), annotation.stop());
        method.invoke(component);
    }

    private void assertIfNotRestartableComponent(Switcher component, Field field) {
        if (isNotRestartable(component) && !isRequiresRestart(field)) {
            throw new AssertionError(String.format("Component %s is annotated as @NotRestartable. Field %s must define how to restart using @RequiresRestart", component.getClass().getSimpleName(), field.getName()));
        }
    }

    /**
     * This check and the three below treat a missing annotation and an empty method name alike,
     * both as "no such method".
     */
    private boolean hasUpdateMethod(Configurable annotation) {
        if (annotation == null) {
            return false;
        }
        return !annotation.update().isEmpty();
    }

    private boolean hasDeleteMethod(Configurable annotation) {
        if (annotation == null) {
            return false;
        }
        return !annotation.delete().isEmpty();
    }

    private boolean hasStartMethod(RequiresRestart annotation) {
        if (annotation == null) {
            return false;
        }
        return !annotation.start().isEmpty();
    }

    private boolean hasStopMethod(RequiresRestart annotation) {
        if (annotation == null) {
            return false;
        }
        return !annotation.stop().isEmpty();
    }

    private void restartFieldIfRequired(Switcher component, Field field, Object configurationToRestart) throws IllegalAccessException, InvocationTargetException {
        RequiresRestart annotation = field.getAnnotation(RequiresRestart.class);
        if (hasStopMethod(annotation) && hasStartMethod(annotation)) {
            invokeStopMethod(component, field);
            invokeStartMehtod(component, field, configurationToRestart);
        } else if (isRequiresRestart(field)) {
            throw new AssertionError(String.format("Field %s must specify how to stop and start the configuration", field.getName()));
        }
    }

    private boolean mustCallUpdateMethod(ComponentConfigurationAction action, Field field) {
        Configurable annotation = field.getAnnotation(Configurable.class);
        return ComponentConfigurationAction.UPDATE.equals(action) && hasUpdateMethod(annotation);
    }

    private boolean mustCallDeleteMethod(ComponentConfigurationAction action, Field field) {
        Configurable annotation = field.getAnnotation(Configurable.class);
        return ComponentConfigurationAction.DELETE.equals(action) && hasDeleteMethod(annotation);
    }

    private boolean mustReplaceConfiguration(ComponentConfigurationAction action) {
        return ComponentConfigurationAction.REPLACE.equals(action);
    }

    /**
     * Checked on the runtime class, so the annotation has to be on the concrete component class.
     */
    private boolean isNotRestartable(Switcher component) {
        return component.getClass().isAnnotationPresent(NotRestartable.class);
    }

    private boolean isRequiresRestart(Field field) {
        return field.isAnnotationPresent(RequiresRestart.class);
    }

    private boolean isNamed(Switcher component) {
        return component.getClass().isAnnotationPresent(Named.class);
    }

    private boolean fieldAllowDynamicConfiguration(Field field) {
        Configurable annotation = field.getAnnotation(Configurable.class);
        return annotation != null && Type.DYNAMIC.equals(annotation.type());
    }

    @Override
    public void changeConfiguration(String componentId, Map componentConfiguration, String applicationName) throws IllegalClassFormatException, AgentEnableOperationException {
        Switcher component = findComponent(componentId);
        boolean wasDisabled = disableComponent(componentId, component);
        boolean foundValidComponent = false;

        for (Field field : component.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(Configurable.class)) {
                Configurable annotation = field.getAnnotation(Configurable.class);
                if ((annotation != null) && Type.DYNAMIC.equals(annotation.type()) && ConfigurationLevel.APPLICATION.equals(annotation.level())) {
                    foundValidComponent = true;
                    try {
                        field.setAccessible(true);

                        // The map is wrapped as a one-element JSON array, for example
                        // {"applicationName":"app1"} becomes [{"applicationName":"app1"}], so it
                        // converts to the field's array type; element 0 is that single entry.
                        Object[] newAppComponentValue = (Object[]) muleAgentDescriptor.getStringFieldValue(field, applicationComponentToString(componentConfiguration));
                        if ((newAppComponentValue != null) && (newAppComponentValue.length != 0)) {
                            // Merges the new entry with the entries of other applications already
                            // in the field, and throws if the entry's application name is not
                            // applicationName.
                            Object[] updatedComponentValues = buildAllAppComponentValues(component, field, newAppComponentValue[0], applicationName, componentId);
                            // The merged Object[] is passed through getFieldValue before being
                            // set, because Field.set rejects a plain Object[] for a field of a
                            // more specific array type.
                            field.set(component, muleAgentDescriptor.getFieldValue(field, updatedComponentValues));
                            muleAgentDescriptor.setFieldValue(component.getClass(), field, newAppComponentValue, applicationName);
                        } else {
                            throw new IllegalClassFormatException(String.format("Unable to get field %s", field));
                        }
                    } catch (IllegalAccessException e) {
                        LOGGER.warn("Could not modify the field {}.", field.getName());
                        LOGGER.debug(e);
                    }
                }
            }
        }

        // Finding no matching field is not an error: a warning is logged and the component is
        // still re-enabled below.
        if (!foundValidComponent) {
            LOGGER.warn("Could not find and modify the configuration for component {}.", componentId);
        }

        enableComponent(componentId, component, wasDisabled);
    }

    /**
     * Loads the configuration fragment stored for one application, shaped as component type →
     * component id → settings, and applies each component's settings with UPDATE semantics; a
     * missing fragment (null) means there is nothing to do.
     */
    @SuppressWarnings("rawtypes")
    public void updateComponentsWithApplicationSpecificConfiguration(String applicationName) throws AgentEnableOperationException, IllegalClassFormatException, InvocationTargetException {
        Map<String, Map> configuration = muleAgentDescriptor.loadFromFragment(applicationName);
        if (configuration == null) {
            return;
        }

        for (String componentType : configuration.keySet()) {
            Map<String, Map> componentsConfigurationsOfComponentType = configuration.get(componentType);
            updateComponentsWithNewConfiguration(componentsConfigurationsOfComponentType);
        }
    }

    @Override
    public void replaceConfiguration(String componentId, Map componentConfiguration) throws IllegalArgumentException, IllegalStateException, NoSuchElementException, AgentEnableOperationException {
        Switcher component = findComponent(componentId);
        final Switcher finalComponent = component;
        boolean wasDisabled = disableComponent(componentId, component);
        Map<String, String> flatComponentConfiguration = flattenComponentConfiguration(componentConfiguration);
        try {
            // doWithFields visits the class and then its superclasses; the second lambda restricts
            // the callback to fields carrying @Configurable.
            ReflectionUtils.doWithFields(component.getClass(),
                    field -> {
                        try {
                            Configurable annotation = field.getAnnotation(Configurable.class);
                            if ((annotation != null) && Type.DYNAMIC.equals(annotation.type())) {
                                field.setAccessible(true);
                                if (componentConfiguration.get(field.getName()) != null) {
                                    Object newValue = muleAgentDescriptor.getStringFieldValue(field, flatComponentConfiguration.get(field.getName()));
                                    if (newValue != null) {
                                        field.set(finalComponent, newValue);
                                        muleAgentDescriptor.setFieldValue(finalComponent.getClass(), field, newValue);
                                    } else {
                                        // A value the descriptor cannot convert aborts the whole
                                        // replace; the catch below re-enables the component.
                                        throw new IllegalArgumentException(String.format("Unable to get field %s", field));
                                    }
                                }
                            }
                        } catch (IllegalAccessException e) {
                            LOGGER.warn("Could not modify the field {}.", field.getName());
                            LOGGER.debug(e);
                        } catch (JsonSyntaxException | NullPointerException e) {
                            LOGGER.warn("Error modifying {}: Invalid JSON format or value", field.getName());
                            LOGGER.debug(e);
                            // A malformed value clears the field to null before the error is
                            // raised, so the component does not keep a value that was only partly
                            // applied.
                            field.set(finalComponent, null);
                            throw new IllegalArgumentException();
                        }
                    },
                    field -> {
                        Configurable annotation = field.getAnnotation(Configurable.class);
                        return annotation != null;
                    });
        } catch (RuntimeException e) {
            enableComponent(componentId, component, wasDisabled);
            throw e;
        }

        enableComponent(componentId, component, wasDisabled);
        reportCurrentConfiguration(componentId, component);
    }

    /**
     * Application-scoped replace over DYNAMIC, APPLICATION-level fields. A key holding a non-null
     * value is converted with getFieldValue; a key that is absent or null sets the field to null
     * and stores null for this application. For a non-array field only the stored value for this
     * application is written, and the in-memory field keeps its value.
     */
    @Override
    public void replaceConfiguration(String componentId, Map componentConfiguration, String applicationName) throws IllegalArgumentException, IllegalStateException, NoSuchElementException, AgentEnableOperationException {
        Switcher component = findComponent(componentId);
        final Switcher finalComponent = component;
        boolean wasDisabled = disableComponent(componentId, component);
        try {
            ReflectionUtils.doWithFields(component.getClass(),
                    field -> {
                        try {
                            Configurable annotation = field.getAnnotation(Configurable.class);
                            if ((annotation != null) && Type.DYNAMIC.equals(annotation.type()) && ConfigurationLevel.APPLICATION.equals(annotation.level())) {
                                if (componentConfiguration.get(field.getName()) != null) {
                                    field.setAccessible(true);
                                    Object newValue = muleAgentDescriptor.getFieldValue(field, componentConfiguration.get(field.getName()));

                                    if (newValue == null) {
                                        throw new IllegalArgumentException(String.format("Unable to get field %s", field));
                                    }
                                    Object oldFieldValue = field.get(finalComponent);
                                    // Decides whether the field holds an array: from the current
                                    // value's class when there is one, and from the declared field
                                    // type when the value is null.
                                    if (oldFieldValue == null ? field.getType().isArray() : oldFieldValue.getClass().isArray()) {
                                        //No configurations to keep in yml
                                        if (oldFieldValue == null || ((Object[]) oldFieldValue).length == 0) {
                                            oldFieldValue = new Object[0];
                                        }
                                        // Keeps the entries of other applications and appends the
                                        // new ones. For example, with old [A(app1), B(app2)],
                                        // applicationName app1 and new [C], the field becomes [B,
                                        // C].
                                        List<Object> newValues = new ArrayList<>();
                                        for (Object object : (Object[]) oldFieldValue) {
                                            // Every element of the old array is expected to
                                            // implement ApplicationConfiguration; anything else
                                            // fails this cast.
                                            String applicationConfigurationName = ((ApplicationConfiguration) object).getApplicationName();
                                            if (!applicationConfigurationName.equals(applicationName)) {
                                                newValues.add(object);
                                            }
                                        }
                                        newValues.addAll(Arrays.asList((Object[]) newValue));
                                        // The Object[] list goes back through getFieldValue so
                                        // that Field.set receives a value of the field's own type.
                                        field.set(finalComponent, muleAgentDescriptor.getFieldValue(field, newValues.toArray()));
                                    }
                                    muleAgentDescriptor.setFieldValue(finalComponent.getClass(), field, newValue, applicationName);
                                } else {
                                    field.set(finalComponent, null);
                                    muleAgentDescriptor.setFieldValue(finalComponent.getClass(), field, null, applicationName);
                                }
                            }
                        } catch (IllegalAccessException e) {
                            LOGGER.warn("Could not modify the field {}.", field.getName());
                            LOGGER.debug(e);
                        }
                    });
        } catch (RuntimeException e) {
            enableComponent(componentId, component, wasDisabled);
            throw e;
        }

        enableComponent(componentId, component, wasDisabled);
    }

    /**
     * Hands removal of the application's stored configuration file to the descriptor; the
     * components' in-memory fields are not touched here.
     */
    public void removeApplicationConfiguration(String applicationName) throws IllegalAccessException {
        muleAgentDescriptor.removeApplicationConfigurationFile(applicationName);
    }

    /**
     * Tries services, then internal handlers, then external handlers, the same order as
     * findComponent, and throws NoSuchElementException when no map has the id.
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
        } else {
            throw new NoSuchElementException(String.format("Component %s does not exist.", componentId));
        }
    }

    /**
     * Returns one AddressInfo per address on every interface the JVM reports, loopback included,
     * each tagged with its interface name; if the interfaces cannot be read it logs the error and
     * returns an empty list.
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

        Enumeration<InetAddress> inetIps;
        while (interfaces.hasMoreElements()) {
            NetworkInterface inet = interfaces.nextElement();
            inetIps = inet.getInetAddresses();
            while (inetIps.hasMoreElements()) {
                InetAddress i = inetIps.nextElement();

                AddressInfo addressInfo = new AddressInfo();
                addressInfo.setIp(i.getHostAddress());
                addressInfo.setNetworkInterface(inet.getName());
                addresses.add(addressInfo);
            }
        }

        return addresses;
    }

    public void setMuleStarted(boolean isStarted) {
        this.muleStarted.set(isStarted);
    }

    public boolean isMuleStarted() {
        return this.muleStarted.get();
    }

    @Override
    public String getMuleVersion() {
        return runtimeVersionService.getRuntimeVersion();
    }

    @Override
    @Deprecated
    public String getGatewayVersion() {
        return runtimeVersionService.getGatewayVersion();
    }

    @Override
    public ServerType getServerType() {
        if (runtimeVersionService.isGateway()) {
            return ServerType.GATEWAY;
        }
        return ServerType.MULE;
    }

    /**
     * Returns the expiry as milliseconds since the epoch written as decimal text, or an empty
     * string when the license service gives no date.
     */
    @Override
    public String getMuleLicenseExpirationDate() {
        Date expirationDate = muleLicenseUtils.getExpirationDate();
        if (expirationDate != null) {
            return Long.toString(expirationDate.getTime());
        }
        return "";
    }

    @Override
    public String getMuleServerId() {
        return certDetails.getServerId();
    }

    @Override
    public String getMuleContextId() {
        return certDetails.getContextId();
    }

    /**
     * Reads Specification-Version from the manifest of the jar this class was loaded from. For a
     * resource URL like jar:file:/a.jar!/pkg/X.class, everything up to and including "!" is kept
     * and "/META-INF/MANIFEST.MF" is appended. Returns "" when the class is not loaded from a jar
     * or the manifest cannot be read, and null when the attribute is missing.
     */
    @Override
    public String getAgentVersion() {
        Class clazz = this.getClass();
        String className = clazz.getSimpleName() + ".class";
        String classPath = clazz.getResource(className).toString();
        if (!classPath.startsWith("jar")) {
            return "";
        }
        String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
        Manifest manifest;
        try (InputStream manifestStream = new URL(manifestPath).openStream()) {
            manifest = new Manifest(manifestStream);
            Attributes attr = manifest.getMainAttributes();
            return attr.getValue("Specification-Version");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Values come from the JVM's os.* system properties through commons-lang SystemUtils and can
     * be null when a property cannot be read.
     */
    @Override
    public Map<String, String> getOSInformation() {
        Map<String, String> osInfo = new HashMap<>();
        osInfo.put("name", SystemUtils.OS_NAME);
        osInfo.put("architecture", SystemUtils.OS_ARCH);
        osInfo.put("version", SystemUtils.OS_VERSION);
        return osInfo;
    }

    /**
     * Groups java.runtime.* values under "runtime" and java.specification.* values under
     * "specification".
     */
    @Override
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
     * Probes by binding a server socket on the port and closing it right away; any failure (port
     * already bound, no permission, or a number outside 0–65535) yields false. Port 0 binds an
     * ephemeral port, so it returns true.
     */
    @Override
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
     * Passes exit code 0 to the instance manager and wraps any failure, including a manager that
     * was never set, in RuntimeShutdownException.
     */
    @Override
    public void shutdownRuntime() throws RuntimeShutdownException {
        try {
            muleInstanceManager.stop(SHUTDOWN_EXIT_CODE);
        } catch (Exception ex) {
            throw new RuntimeShutdownException(ex);
        }
    }

    @Override
    public void restartRuntime() throws RuntimeRestartException {
        try {
            muleInstanceManager.restart();
        } catch (Exception ex) {
            throw new RuntimeRestartException(ex);
        }
    }

    /**
     * Generates a key pair, builds the renewal request from it, and sends it with PUT to
     * /mule/servers through the authentication proxy client for the configuration folder. The
     * current keystore is backed up only after the response arrives, and a new one is then built
     * from the response body and the same key pair. Any failure, including an unset
     * mule.agent.configuration.folder property, is wrapped in AgentCertificateException.
     */
    @Override
    public void renewAgentCertificate() throws AgentCertificateException {
        try {
            String confFolder = System.getProperty(CONFIGURATION_FOLDER_PROPERTY);
            File confFolderFile = new File(confFolder);
            KeyPair keyPair = agentCertificateManagerService.generateKeyPair();

            CertificateRenewalRequest certificateRenewalRequest = agentCertificateManagerService.getRenewAgentCertificateRequest(keyPair);
            AuthenticationProxyClient authenticationProxyClient = authProxyClientProvider.getClient(confFolder);
            Response response = authenticationProxyClient.put("/mule/servers", certificateRenewalRequest);
            agentCertificateManagerService.backupJKS(confFolderFile);
            agentCertificateManagerService.generateJKS(confFolderFile, response.getResponseBodyAsStream(), keyPair);
        } catch (Exception e) {
            throw new AgentCertificateException(e);
        }
    }

    /**
     * Only components that implement ReportConfiguration are reported. A failing handler is logged
     * and skipped, so the remaining handlers still receive the notification.
     */
    private void reportCurrentConfiguration(String componentId, Switcher component) {
        if (component instanceof ReportConfiguration) {
            ConfigurationNotification notification = new ConfigurationNotification(componentId, component.isEnabled(), getComponentConfiguration(component));
            for (InternalMessageHandler<ConfigurationNotification> handler : configurationNotificationHandlers) {
                try {
                    handler.handle(notification);
                } catch (Exception e) {
                    LOGGER.warn("Unable to report the current configuration for component {}.", componentId, ExceptionUtils.getRootCauseMessage(e));
                    LOGGER.debug(e);
                }
            }
        }
    }

    private Map<String, Object> getServiceConfiguration(String componentId) {
        if (services.containsKey(componentId)) {
            MuleAgentService service = services.get(componentId);
            Map<String, Object> serviceConfiguration = getComponentConfiguration(service);

            List<InjectedHandler> injectedHandlers = new ArrayList<>();
            for (InternalMessageHandler internalHandler : service.getInternalHandlers()) {
                // Precondition: each internal handler class carries @Named, whose value becomes
                // the path segment, for example "/mule/agent/<value>/configuration".
                String path = "/mule/agent/" + internalHandler.getClass().getAnnotation(Named.class).value() + "/configuration";
                java.lang.reflect.Type internalHandlerInterface = null;
                Deque<Class> classHierarchy = new LinkedList<>();
                Class subclass = internalHandler.getClass();
                Class superclass = subclass.getSuperclass();
                // Walks up from the handler class to the first class whose generic interfaces
                // include a parameterized InternalMessageHandler subtype, pushing each class
                // passed on the way into classHierarchy. Within one class, the last matching
                // interface in declaration order wins.
                while (subclass != null) {
                    for (java.lang.reflect.Type interfaze : Arrays.asList(subclass.getGenericInterfaces())) {
                        if (interfaze instanceof ParameterizedType) {
                            if (InternalMessageHandler.class.isAssignableFrom((Class) ((ParameterizedType) interfaze).getRawType())) {
                                internalHandlerInterface = interfaze;
                            }
                        }
                    }
                    if (internalHandlerInterface != null) {
                        break;
                    }
                    classHierarchy.offer(subclass);
                    subclass = superclass;
                    superclass = (subclass == null) ? null : subclass.getSuperclass();
                }
                // A handler whose hierarchy never declares the interface with a type argument is
                // left out of injectedHandlers.
                if (internalHandlerInterface == null) {
                    continue;
                }
                java.lang.reflect.Type internalHandlerType = ((ParameterizedType) internalHandlerInterface).getActualTypeArguments()[0];
                Class implementerClass = classHierarchy.pollLast();
                // When the type argument is a type variable, it is resolved downward through the
                // collected subclasses. For example, with Base<T> implements
                // InternalMessageHandler<T> and Impl extends Base<Foo>, the walk collects Impl,
                // finds T on Base, then pollLast returns Impl, whose generic superclass Base<Foo>
                // yields Foo.
                while (internalHandlerType instanceof TypeVariable) {
                    internalHandlerType = ((ParameterizedType) implementerClass.getGenericSuperclass()).getActualTypeArguments()[0];
                    implementerClass = classHierarchy.pollLast();
                }

                injectedHandlers.add(new InjectedHandler(
                        internalHandler.getClass().getName(),
                        path,
                        internalHandlerType.toString()));
            }
            serviceConfiguration.put("serviceHandlerTypes", getServiceHandlerTypes(service));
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

        ReflectionUtils.doWithFields(component.getClass(), field -> {
            Configurable annotation = field.getAnnotation(Configurable.class);
            boolean isPassword = field.getAnnotation(Password.class) != null;
            if (annotation != null && !isPassword) {
                field.setAccessible(true);
                try {
                    Object fieldValue = field.get(component);
                    ConfigurableField configurableField = new ConfigurableField(
                            field.getName(),
                            field.getType(),
                            fieldValue,
                            annotation.type(),
                            annotation.description());
                    boolean found = false;
                    for (ConfigurableField existingField : configurableFields) {
                        if (existingField.getName().equals(configurableField.getName())) {
                            found = true;
                        }
                    }
                    if (!found) {
                        configurableFields.add(configurableField);
                    }
                } catch (IllegalAccessException e) {
                    // Supressing exception, field will not be added
                }
            }
        });

        properties.put("configurableFields", configurableFields);
        return properties;
    }

    private List<String> getServiceHandlerTypes(MuleAgentService service) {
        List<String> serviceHandlerTypes = new ArrayList<>();
        ReflectionUtils.doWithFields(service.getClass(), field -> {
            Inject annotation = field.getAnnotation(Inject.class);
            if (annotation != null) {
                java.lang.reflect.Type genericFieldType = field.getGenericType();
                if (genericFieldType instanceof ParameterizedType) {
                    ParameterizedType aType = (ParameterizedType) genericFieldType;
                    java.lang.reflect.Type[] fieldArgTypes = aType.getActualTypeArguments();
                    for (java.lang.reflect.Type fieldArgType : fieldArgTypes) {
                        if (fieldArgType instanceof ParameterizedType &&
                                ((ParameterizedType) fieldArgType).getRawType().equals(InternalMessageHandler.class)) {
                            serviceHandlerTypes.add(((ParameterizedType) fieldArgType).getActualTypeArguments()[0].toString());
                        }
                    }
                }
            }
        });

        return serviceHandlerTypes;
    }

    /**
     * Updates components one at a time; the first failure propagates and the components after it
     * are not updated.
     */
    @SuppressWarnings("rawtypes")
    private void updateComponentsWithNewConfiguration(Map<String, Map> configuration) throws IllegalClassFormatException, InvocationTargetException, AgentEnableOperationException {
        for (String componentId : configuration.keySet()) {
            Map componentConfiguration = configuration.get(componentId);
            updateConfiguration(componentId, componentConfiguration);
        }
    }

    /**
     * Searches services, then internal handlers, then external handlers, so if an id is duplicated
     * the first map wins; an unknown id raises NoSuchElementException.
     */
    private Switcher findComponent(String componentId) {
        Switcher component = services.get(componentId);
        component = (component == null) ? internalHandlers.get(componentId) : component;
        component = (component == null) ? externalHandlers.get(componentId) : component;

        if (component == null) {
            throw new NoSuchElementException("Component " + componentId + " does not exist");
        }
        return component;
    }

    /**
     * Turns the request map into field name → string. Strings are kept as they are and every other
     * value is written as JSON by gson. For example, {"name":"x","frequency":30,"tags":["a"]}
     * becomes name → x, frequency → 30 and tags → ["a"], and a null value becomes the text null.
     * Keys must be Strings or the cast fails.
     */
    private Map<String, String> flattenComponentConfiguration(Map rootNode) {
        Map<String, String> jsonConfiguration = new HashMap<>();
        for (Object o : rootNode.keySet()) {
            String fieldName = (String) o;
            Object fieldValue = rootNode.get(fieldName);
            if (fieldValue instanceof String) {
                jsonConfiguration.put(fieldName, (String) fieldValue);
            } else {
                jsonConfiguration.put(fieldName, gson.toJson(fieldValue));
            }
        }
        return jsonConfiguration;
    }

    /**
     * Rejects an entry whose application name differs from the deployment name. It then keeps
     * every current entry belonging to another application and adds the new one. Collecting into a
     * HashSet means the result order is not preserved and entries that are equal collapse into
     * one.
     */
    private Object[] buildAllAppComponentValues(Switcher component, Field field, Object newValue, String deploymentName, String componentId) throws IllegalAccessException {
        String applicationConfigurationName = ((ApplicationConfiguration) newValue).getApplicationName();
        if (!deploymentName.equals(applicationConfigurationName)) {
            throw new IllegalArgumentException(String.format("Application name from component configuration (%s) does not match artifact name (%s).", componentId, deploymentName));
        }
        Set<Object> newComponentConfigurations = new HashSet<Object>();
        Object[] currentComponentConfigurations = (Object[]) field.get(component);
        if (currentComponentConfigurations != null) {
            for (Object appComponentConfiguration : currentComponentConfigurations) {
                if (!applicationConfigurationName.equals(((ApplicationConfiguration) appComponentConfiguration).getApplicationName())) {
                    newComponentConfigurations.add(appComponentConfiguration);
                }
            }
        }

        newComponentConfigurations.add(newValue);
        return newComponentConfigurations.toArray();
    }

    /**
     * Returns true only when this call turned the component off, so that enableComponent later
     * re-enables exactly what was disabled here.
     */
    private boolean disableComponent(String componentId, Switcher component) throws AgentEnableOperationException {
        //must disabled in order to change its configuration
        boolean wasDisabled = false;
        if (component.isEnabled()) {
            LOGGER.debug("Your component must be disabled in order to change its configuration, disabling component: {}", componentId);
            component.enable(false);
            wasDisabled = true;
        }
        return wasDisabled;
    }

    /**
     * A component that was already off before the change stays off, and its post-configuration is
     * skipped too.
     */
    private void enableComponent(String componentId, Switcher component, boolean wasDisabled) throws AgentEnableOperationException {
        if (wasDisabled) {
            LOGGER.debug("Re-enabling component: {}", componentId);
            component.enable(true);
            runComponentPostConfiguration(componentId, component);
        }
    }

    private void runComponentPostConfiguration(String componentId, Switcher component) throws AgentEnableOperationException {
        LOGGER.debug("Running post configurations for the component: {} ", componentId);
        PostConfigureInfo postConfigureInfo = new PostConfigureInfo(componentId, component, component.getClass());
        postConfigureRunner.run(postConfigureInfo);
    }

    /**
     * Produces a one-element JSON array, for example [{"applicationName":"app1"}], because
     * application-level fields hold an array of per-application entries.
     */
    private String applicationComponentToString(Map configuration) {
        return String.format("[%s]", gson.toJson(configuration));
    }

    /**
     * Value holder describing one internal handler of a service (its class name, configuration
     * path and message type text); instances are placed under "injectedHandlers" in the service
     * configuration.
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

    public String getEnvironment() {
        return environment;
    }

    /**
     * Returns the array built by initialiseRuntimeEnvironments, or null if that has not run yet.
     */
    public RuntimeEnvironment[] getRuntimeEnvironments() {
        return runtimeEnvironments;
    }

    /**
     * A missing section yields a fresh empty HashMap; a section that is present but not a Map
     * fails the cast.
     */
    private Map getDescriptorConfiguration(Map configuration, String service) {
        Map map = (Map) configuration.get(service);
        if (map == null) {
            return new HashMap<>();
        }
        return map;
    }
}
