/*
 * Runs agent administration over the injected services and the internal and external message
 * handlers: status lists, reflective reads and writes of their @Configurable fields, switching
 * them on and off, and host, Java, runtime and license details. Component lookups search services
 * first, then internal handlers, then external handlers, so an id present in several maps resolves
 * to the service. Configuration writes disable an enabled component, set its fields reflectively,
 * copy each value into the MuleAgentDescriptor, then re-enable it and run the PostConfigureRunner.
 * Runtime shutdown and restart go through a lazily cached JMX proxy to the wrapper manager MBean.
 */
package com.garletia.agent.services.administration;

import com.google.gson.JsonSyntaxException;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.Password;
import com.garletia.agent.configuration.Type;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;
import com.garletia.agent.configuration.postconfigure.PostConfigureInfo;
import com.garletia.agent.configuration.postconfigure.PostConfigureRunner;
import com.garletia.agent.domain.administration.AddressInfo;
import com.garletia.agent.domain.administration.ConfigurableField;
import com.garletia.agent.domain.administration.ServerType;
import com.garletia.agent.domain.switcher.Component;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.exception.RuntimeRestartException;
import com.garletia.agent.exception.RuntimeShutdownException;
import com.garletia.agent.handlers.ExternalMessageHandler;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.LicenseService;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.services.RuntimeVersionService;
import com.garletia.agent.services.Switcher;
import com.garletia.agent.util.DefaultLicenseService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.lang.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.module.management.support.AutoDiscoveryJmxSupportFactory;
import org.mule.module.management.support.JmxSupport;
import org.springframework.util.ReflectionUtils;
import org.tanukisoftware.wrapper.jmx.WrapperManagerMBean;

/**
 * Registered as a named singleton, so every injection point shares one instance and with it the
 * muleStarted flag and the cached wrapper proxy.
 */
@Named("mule.agent.switcher.service")
@Singleton
public class MuleAgentAdministrationService implements AdministrationService {

    private static final Logger LOGGER = LogManager.getLogger(MuleAgentAdministrationService.class);
    /**
     * Exit code handed to the wrapper's stop call in shutdownRuntime.
     */
    private static final int SHUTDOWN_EXIT_CODE = 0;

    /**
     * Only changed through setMuleStarted; atomic so a value set on one thread is seen by readers
     * on other threads without locking.
     */
    private AtomicBoolean muleStarted = new AtomicBoolean(false);
    /**
     * Filled by getWrapperProxy on the first successful lookup; it stays null while no wrapper
     * MBean is registered, so each call looks again.
     */
    private WrapperManagerMBean wrapperProxy;

    /**
     * Injected maps keyed by component id; these keys are the ids accepted by every lookup and
     * reported by every status list here.
     */
    @Inject
    Map<String, MuleAgentService> services;
    @Inject
    Map<String, InternalMessageHandler> internalHandlers;
    @Inject
    Map<String, ExternalMessageHandler> externalHandlers;
    /**
     * Invoked after each switch, and after a configuration write that had to disable the component
     * first.
     */
    @Inject
    PostConfigureRunner postConfigureRunner;
    /**
     * Turns incoming strings into field values and receives a copy of every value written
     * reflectively here, keyed by the component's class.
     */
    @Inject
    MuleAgentDescriptor muleAgentDescriptor;
    @Inject
    RuntimeVersionService runtimeVersionService;

    /**
     * Created directly rather than injected; it supplies the license expiration date.
     */
    private LicenseService muleLicenseUtils = new DefaultLicenseService();

    /**
     * Builds one Component per injected service holding its id and current enabled flag, in the
     * map's iteration order; the two handler variants below do the same for their maps.
     */
    @Override
    public List<Component> getServiceStatus() {
        List<Component> serviceStatus = new LinkedList<Component>();
        for (Map.Entry<String, MuleAgentService> service : services.entrySet()) {
            serviceStatus.add(new Component(service.getKey(), service.getValue().isEnabled()));
        }
        return serviceStatus;
    }

    @Override
    public List<Component> getInternalHandlerStatus() {
        List<Component> internalHandlerStatus = new LinkedList<Component>();
        for (Map.Entry<String, InternalMessageHandler> internalHandler : internalHandlers.entrySet()) {
            internalHandlerStatus.add(new Component(internalHandler.getKey(), internalHandler.getValue().isEnabled()));
        }
        return internalHandlerStatus;
    }

    @Override
    public List<Component> getExternalHandlerStatus() {
        List<Component> externalHandlerStatus = new LinkedList<Component>();
        for (Map.Entry<String, ExternalMessageHandler> externalHandler : externalHandlers.entrySet()) {
            externalHandlerStatus.add(new Component(externalHandler.getKey(), externalHandler.getValue().isEnabled()));
        }
        return externalHandlerStatus;
    }

    /**
     * Merges the configuration of every component under its id; services are written first and
     * handlers later, so a handler sharing an id with a service replaces the service's entry in
     * the result.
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
     * Resolves the id in the order services, internal handlers, external handlers, calls enable on
     * it, runs post-configuration, then writes the flag into a field named enabled and records it
     * in the descriptor. An unknown id throws NoSuchElementException before anything is changed.
     */
    @Override
    public void switchComponent(String componentId, boolean enable)
            throws AgentEnableOperationException, NoSuchElementException {
        Switcher component = services.get(componentId);
        component = component == null ? internalHandlers.get(componentId) : component;
        component = component == null ? externalHandlers.get(componentId) : component;

        if (component != null) {
            component.enable(enable);

            // Post-configure component if necessary after switching it.
            PostConfigureInfo postConfigureInfo = new PostConfigureInfo(componentId, component, component.getClass());
            postConfigureRunner.run(postConfigureInfo);

            // findField searches the class and its superclasses, so the enabled field may be
            // declared on a base class.
            Field field = ReflectionUtils.findField(component.getClass(), "enabled");
            // setAccessible lets the write succeed even when the field is not public.
            field.setAccessible(true);
            try {
                field.set(component, enable);
            } catch (IllegalAccessException e) {
            }
            // Records the new flag in the descriptor under the component's class.
            muleAgentDescriptor.setFieldValue(component.getClass(), field, enable);

        } else {
            throw new NoSuchElementException("Component " + componentId + " does not exist");
        }
    }

    /**
     * Applies a partial update: only attributes named in the map are touched, each given as a
     * string the descriptor converts to the field's type. A component that was enabled is disabled
     * first, then re-enabled with post-configuration; one that was already disabled stays disabled
     * and no post-configuration runs.
     */
    @Override
    public void changeConfiguration(String componentId, Map<String, String> jsonConfiguration)
            throws IllegalClassFormatException, IllegalArgumentException, IllegalStateException,
            NoSuchElementException, AgentEnableOperationException {
        Switcher component = services.get(componentId);
        component = component == null ? internalHandlers.get(componentId) : component;
        component = component == null ? externalHandlers.get(componentId) : component;

        if (component != null) {
            boolean wasDisabled = false;

            if (component.isEnabled()) {

                LOGGER.info(
                        "Your component must be disabled in order to change its configuration, disabling component: "
                                + componentId);
                component.enable(false);
                wasDisabled = true;
            }
            for (String attribute : jsonConfiguration.keySet()) {
                // Unknown attribute names are logged and skipped rather than rejected, so the
                // remaining keys are still applied.
                Field field = ReflectionUtils.findField(component.getClass(), attribute);
                if (field != null) {
                    try {

                        Configurable annotation = field.getAnnotation(Configurable.class);

                        // Only fields marked DYNAMIC are written; a key naming any other field is
                        // ignored without a log entry.
                        if (annotation != null && Type.DYNAMIC.equals(annotation.type())) {

                            field.setAccessible(true);
                            // The descriptor converts the string into the field's type; a null
                            // result is treated as a failed conversion.
                            Object newValue = muleAgentDescriptor.getStringFieldValue(field, jsonConfiguration.get(attribute));
                            if (newValue != null) {
                                field.set(component, newValue);
                                muleAgentDescriptor.setFieldValue(component.getClass(), field, newValue);
                            } else {
                                // Not caught below, so it leaves the method at once: fields
                                // already written keep their new values and the re-enable step is
                                // not reached.
                                throw new IllegalClassFormatException();
                            }
                        }
                    } catch (IllegalAccessException e) {
                        LOGGER.error("Could not modify the field " + field.getName(), e);
                    } catch (JsonSyntaxException | NullPointerException npe) {
                        LOGGER.error("Could not modify the field " + field.getName() + ": Invalid JSON format or value");
                        throw new IllegalArgumentException();
                    }
                } else {
                    LOGGER.error("Could not modify the field " + attribute + ": it does not exit for the component " + componentId);
                }
            }

            // Re-enabling only when this call did the disabling keeps a component that the caller
            // had switched off in that state.
            if (wasDisabled) {
                LOGGER.info("Re-enabling component: " + componentId);
                component.enable(true);

                // Post-configure component if necessary after switching it.
                PostConfigureInfo postConfigureInfo = new PostConfigureInfo(componentId, component, component.getClass());
                postConfigureRunner.run(postConfigureInfo);
            }
        } else {
            throw new NoSuchElementException("Component " + componentId + " does not exist");
        }
    }

    @Override
    public void replaceConfiguration(final String componentId, final Map<String, String> jsonConfiguration)
            throws IllegalClassFormatException, IllegalArgumentException, IllegalStateException,
            NoSuchElementException, AgentEnableOperationException {
        Switcher component = services.get(componentId);
        component = component == null ? internalHandlers.get(componentId) : component;
        component = component == null ? externalHandlers.get(componentId) : component;

        // Effectively final copy so the anonymous callback can refer to the resolved component.
        final Switcher finalComponent = component;

        if (component != null) {
            boolean wasDisabled = false;

            if (component.isEnabled()) {

                LOGGER.info("Your component must be disabled in order to change its configuration, disabling component: "
                        + componentId);
                component.enable(false);
                wasDisabled = true;
            }

            // Replace all the dynamic configurable fields in the component; missing ones are reset to null.
            ReflectionUtils.doWithFields(component.getClass(),
                    new ReflectionUtils.FieldCallback() {
                        // Called by doWithFields for each field of the class and its superclasses
                        // that passes the filter below, that is every field carrying
                        // @Configurable.
                        @Override
                        public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
                            try {
                                Configurable annotation = field.getAnnotation(Configurable.class);

                                // Configurable fields that are not DYNAMIC pass the filter but are
                                // left untouched here.
                                if (annotation != null && Type.DYNAMIC.equals(annotation.type())) {

                                    field.setAccessible(true);
                                    // Example: with the map {a: "5"} and DYNAMIC fields a and b, a
                                    // receives the converted value of "5" and b is set to null, so
                                    // callers must send every value they want to keep.
                                    if (jsonConfiguration.get(field.getName()) != null) {

                                        Object newValue = muleAgentDescriptor.getStringFieldValue(field, jsonConfiguration
                                                .get(field.getName()));
                                        if (newValue != null) {
                                            field.set(finalComponent, newValue);
                                            muleAgentDescriptor.setFieldValue(finalComponent.getClass(), field, newValue);
                                        } else {
                                            // Unlike changeConfiguration, a failed conversion
                                            // raises IllegalArgumentException here; thrown from
                                            // the callback, it ends the field walk and the method,
                                            // so later fields keep their old values and the
                                            // component is not re-enabled.
                                            throw new IllegalArgumentException();
                                        }
                                    } else {
                                        field.set(finalComponent, null);
                                        muleAgentDescriptor.setFieldValue(finalComponent.getClass(), field, null);
                                    }
                                }
                            } catch (IllegalAccessException e) {
                                LOGGER.error("Could not modify the field " + field.getName(), e);
                            } catch (JsonSyntaxException | NullPointerException npe) {
                                LOGGER.error("Error modifying " + field.getName() + ": Invalid JSON format or value");
                                // The field is cleared before the error is raised, so a bad value
                                // leaves it null rather than holding its old value.
                                field.set(finalComponent, null);
                                throw new IllegalArgumentException();

                            }
                        }
                    },
                    new ReflectionUtils.FieldFilter() {
                        // Restricts the walk to fields annotated @Configurable of any type; the
                        // DYNAMIC check happens in the callback.
                        @Override
                        public boolean matches(Field field) {
                            Configurable annotation = field.getAnnotation(Configurable.class);
                            return annotation != null;
                        }
                    });

            if (wasDisabled) {
                LOGGER.info("Re-enabling component: " + componentId);
                component.enable(true);

                // Post-configure component if necessary after switching it.
                PostConfigureInfo postConfigureInfo = new PostConfigureInfo(componentId, component, component.getClass());
                postConfigureRunner.run(postConfigureInfo);
            }
        } else {
            throw new NoSuchElementException("Component " + componentId + " does not exist");
        }
    }

    /**
     * Tries services, then internal handlers, then external handlers and returns the first
     * non-null result; each private lookup returns null only when the id is absent from its map,
     * so null here means not found.
     */
    @Override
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

        throw new NoSuchElementException("Component " + componentId + " does not exist");
    }

    /**
     * Flattens the addresses of all network interfaces into one entry per address tagged with its
     * interface name, so an interface holding one IPv4 and one IPv6 address yields two entries. If
     * the interfaces cannot be read, the empty list is returned after logging.
     */
    @Override
    public List<AddressInfo> listAddresses() {
        Enumeration<NetworkInterface> interfaces = null;
        List<AddressInfo> addresses = new LinkedList<AddressInfo>();
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            LOGGER.error("An error occurred while reading the network interfaces: " + e.getMessage());
            return addresses;
        }

        while (interfaces.hasMoreElements()) {
            NetworkInterface inet = interfaces.nextElement();
            Enumeration<InetAddress> inetIps = inet.getInetAddresses();
            while (inetIps.hasMoreElements()) {
                InetAddress inetAddress = inetIps.nextElement();
                AddressInfo addressInfo = new AddressInfo();
                addressInfo.setIp(inetAddress.getHostAddress());
                addressInfo.setNetworkInterface(inet.getName());
                addresses.add(addressInfo);
            }
        }
        return addresses;
    }

    @Override
    public void setMuleStarted(boolean isStarted) {
        muleStarted.set(isStarted);
    }

    @Override
    public boolean isMuleStarted() {
        return muleStarted.get();
    }

    @Override
    public String getMuleVersion() {
        return runtimeVersionService.getRuntimeVersion();
    }
    
    public String getGatewayVersion() {
		return runtimeVersionService.getGatewayVersion();		
	}

    /**
     * Reports GATEWAY when the version service detects a gateway runtime, otherwise MULE.
     */
    @Override
    public ServerType getServerType() {

    	// Check for gateway
			if (runtimeVersionService.isGateway()){
				return ServerType.GATEWAY;
			}
			else {
				return ServerType.MULE;
			}
    } 

    /**
     * Returns the expiration as milliseconds since the epoch in decimal text, so a Date of 1000 ms
     * gives "1000", and an empty string when the license service has no date.
     */
    @Override
	public String getMuleLicenseExpirationDate() {
		Date expirationDate = muleLicenseUtils.getExpirationDate();
		if (expirationDate != null) {
			return Long.toString(expirationDate.getTime());
		}
		return "";
	}

    /**
     * Reads this class's own resource URL; when loaded from a jar it has the form
     * jar:file:/x/agent.jar!/com/.../MuleAgentAdministrationService.class, so the part up to the
     * last '!' plus /META-INF/MANIFEST.MF addresses that jar's manifest, whose
     * Specification-Version is returned. A class loaded from a directory or an unreadable manifest
     * gives an empty string; a manifest lacking that attribute gives null.
     */
    @Override
    public String getAgentVersion() {
        Class clazz  = this.getClass();
        String className = clazz.getSimpleName() + ".class";
        String classPath = clazz.getResource(className).toString();
        if (!classPath.startsWith("jar")) {
          // Class not from JAR
          return "";
        }
        // lastIndexOf plus one keeps the '!', so the result reads
        // jar:file:/x/agent.jar!/META-INF/MANIFEST.MF.
        String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1)
          + "/META-INF/MANIFEST.MF";
        Manifest manifest = null;
        // try-with-resources closes the stream whether parsing succeeds or fails.
        try (InputStream manifestStream = new URL(manifestPath).openStream()) {
          manifest = new Manifest(manifestStream);
          Attributes attr = manifest.getMainAttributes();
          return attr.getValue("Specification-Version");     
        } catch (IOException e) {
          return "";    
        }  
    }

    /**
     * Values come from commons-lang SystemUtils, which reads the os.* system properties when it is
     * loaded.
     */
    @Override
    public Map<String, String> getOSInformation() {
        Map<String, String> osInfo = new HashMap<String, String>();
        osInfo.put("name",SystemUtils.OS_NAME);
        osInfo.put("architecture", SystemUtils.OS_ARCH);
        osInfo.put("version", SystemUtils.OS_VERSION);
        return osInfo;
    }

    /**
     * Returns two nested maps, runtime with name and version, and specification with name, vendor
     * and version.
     */
    @Override
    public Map<String,Map<String,String>> getJavaInformation() {
        Map<String,Map<String,String>> javaInfo = new HashMap<String,Map<String,String>>();

        Map<String,String> runtime = new HashMap<String, String>();
        runtime.put("name", SystemUtils.JAVA_RUNTIME_NAME);
        runtime.put("version", SystemUtils.JAVA_RUNTIME_VERSION);

        javaInfo.put("runtime", runtime);

        Map<String,String> specification = new HashMap<String, String>();
        specification.put("name", SystemUtils.JAVA_SPECIFICATION_NAME);
        specification.put("vendor", SystemUtils.JAVA_SPECIFICATION_VENDOR);
        specification.put("version",SystemUtils.JAVA_SPECIFICATION_VERSION);

        javaInfo.put("specification",specification);

        return javaInfo;
    }

    /**
     * Probes the port by binding a ServerSocket and closing it at once; any failure, whether the
     * port is taken or the number lies outside 0 to 65535, is logged at debug level and reported
     * as unavailable. Port 0 asks the system for any free port, so it normally reports true.
     */
    @Override
    public boolean isPortAvailable(int port) {
    	try {
    		new ServerSocket(port).close();
    		return true;
    	} catch (Exception e) {
    		LOGGER.debug(e);
    		return false;
    	}
    }

    /**
     * Asks the wrapper to stop with exit code 0; any exception, including one from the proxy
     * lookup, is wrapped in RuntimeShutdownException.
     */
    @Override
    public void shutdownRuntime() throws RuntimeShutdownException {
        try {
            getWrapperProxy().stop(SHUTDOWN_EXIT_CODE);
        } catch (Exception ex) {
            throw new RuntimeShutdownException(ex);
        }
    }

    /**
     * Same path as shutdownRuntime, but restarts the wrapper and wraps failures in
     * RuntimeRestartException.
     */
    @Override
    public void restartRuntime() throws RuntimeRestartException {
        try {
            getWrapperProxy().restart();
        } catch (Exception ex) {
            throw new RuntimeRestartException(ex);
        }
    }

    /**
     * Builds the service's configurable-field map and adds serviceHandlerTypes, from its injected
     * fields, and injectedHandlers, one entry per internal handler the service reports with class
     * name, configuration path and resolved message type. Returns null only when the id is not a
     * service.
     */
    private Map<String, Object> getServiceConfiguration(String componentId) {
        if (services.containsKey(componentId)) {
            MuleAgentService service = services.get(componentId);
            Map<String, Object> serviceConfiguration = getComponentConfiguration(service);
            List<InjectedHandler> injectedHandlers = new ArrayList<>();
            for (InternalMessageHandler internalHandler : service.getInternalHandlers()) {
                // Example: a handler annotated @Named("x") gets path /mule/agent/x/configuration;
                // each handler class must carry @Named, since getAnnotation returns null otherwise
                // and this line throws.
                String path = "/mule/agent/"
                        + internalHandler.getClass().getAnnotation(Named.class).value() + "/configuration";
                java.lang.reflect.Type internalHandlerInterface = null;

                // Find out the type this handler corresponds to.
                Deque<Class> classHierarchy = new LinkedList<>();
                Class subclass = internalHandler.getClass();
                Class superclass = subclass.getSuperclass();

                // Walks up from the handler's class until some class declares a parameterized
                // InternalMessageHandler interface. Each class passed over is queued, most derived
                // first. A handler without such an interface is left out.
                while (subclass != null) {
                    for (java.lang.reflect.Type interfaze : Arrays.asList(subclass.getGenericInterfaces())) {
                        // Only parameterized interfaces count, so a class implementing the raw
                        // InternalMessageHandler is passed over and the walk moves on to its
                        // superclass.
                        if (interfaze instanceof ParameterizedType) {
                            // The interface is an InternalMessageHandler.
                            if (InternalMessageHandler.class.isAssignableFrom(Class.class.cast(((ParameterizedType) interfaze).getRawType()))) {
                                internalHandlerInterface = interfaze;
                            }
                        }
                    }

                    if (internalHandlerInterface != null) {
                        break;
                    }

                    // The class that declared the interface is never queued, so the deque's last
                    // element is the class directly below the declaring one.
                    classHierarchy.offer(subclass);
                    subclass = superclass;
                    superclass = (subclass == null) ? null : subclass.getSuperclass();
                }

                if (internalHandlerInterface == null) {
                    continue;
                }

                // We found out that the handler is of type InternalMessageHandler<T>; let's figure out
                // what T is bound to.
                java.lang.reflect.Type internalHandlerType = ((ParameterizedType) internalHandlerInterface).getActualTypeArguments()[0];
                // Starts at the class nearest the declaring one; when the handler class itself
                // declares a concrete binding, the deque is empty but the loop below is skipped.
                Class implementerClass = classHierarchy.pollLast();

                // While T is a type variable, check if redefines the type variable or binds it to a concrete type.
                while (internalHandlerType instanceof TypeVariable) {
                    // Each step reads the first type argument of the class's superclass clause:
                    // for Base<T> implements InternalMessageHandler<T> and Impl extends
                    // Base<Event>, the walk queues Impl, finds the interface on Base, and T
                    // resolves to Event in one step.
                    internalHandlerType = ((ParameterizedType) implementerClass.getGenericSuperclass()).getActualTypeArguments()[0];
                    implementerClass = classHierarchy.pollLast();
                }

                // For a plain class, Type.toString yields "class " followed by the qualified name;
                // a parameterized type gives its full generic text.
                injectedHandlers.add(new InjectedHandler(internalHandler.getClass().getName(), path, internalHandlerType.toString()));
            }

            serviceConfiguration.put("serviceHandlerTypes", getServiceHandlerTypes(service));
            serviceConfiguration.put("injectedHandlers", injectedHandlers);
            return serviceConfiguration;
        }

        return null;
    }

    /**
     * Returns null when the id is not an internal handler, which getConfiguration relies on to
     * move to the next map; the external variant below works the same way.
     */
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

    private Map<String, Object> getComponentConfiguration(final Object component) {

        final Map<String, Object> properties = new HashMap<String, Object>();
        final List<ConfigurableField> configurableFields = new ArrayList<ConfigurableField>();

        // Fill up list of configurable fields
        ReflectionUtils.doWithFields(component.getClass(), new ReflectionUtils.FieldCallback() {
            @Override
            public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
                Configurable annotation = field.getAnnotation(Configurable.class);
                // Password fields are not exposed.
                boolean isPassword = field.getAnnotation(Password.class) != null;
                if (annotation != null && !isPassword) {
                    field.setAccessible(true);
                    try {
                        Object fieldValue = field.get(component);
                        ConfigurableField configurableField = new ConfigurableField(field.getName(), field.getType(), fieldValue, annotation.type(), annotation.description());
                        // doWithFields visits subclass fields before superclass ones, so when
                        // Child.timeout shadows Base.timeout only one entry is kept, holding
                        // Child's value.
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
                    }
                }
            }
        });

        properties.put("configurableFields", configurableFields);

        return properties;
    }

    private List<String> getServiceHandlerTypes(final MuleAgentService service) {
        final List<String> serviceHandlerTypes = new ArrayList<String>();

        ReflectionUtils.doWithFields(service.getClass(), new ReflectionUtils.FieldCallback() {
            @Override
            public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
                Inject annotation = field.getAnnotation(Inject.class);

                if (annotation != null) {

                    java.lang.reflect.Type genericFieldType = field.getGenericType();
                    if (genericFieldType instanceof ParameterizedType) {
                        ParameterizedType aType = (ParameterizedType) genericFieldType;
                        java.lang.reflect.Type[] fieldArgTypes = aType.getActualTypeArguments();
                        for (java.lang.reflect.Type fieldArgType : fieldArgTypes) {

                            if (fieldArgType instanceof ParameterizedType) {

                                if (((ParameterizedType) fieldArgType).getRawType().equals(InternalMessageHandler.class)) {
                                    serviceHandlerTypes.add(((ParameterizedType) fieldArgType).getActualTypeArguments()[0].toString());
                                }
                            }
                        }
                    }
                }
            }
        });
        return serviceHandlerTypes;
    }

    /**
     * Looks up the wrapper MBean first under the Mule domain name, then under the wrapper's
     * default name, builds a JMX proxy for the first one registered on the platform MBean server
     * and caches it. Returns null without caching when neither name is registered.
     */
    private WrapperManagerMBean getWrapperProxy() throws MalformedObjectNameException {
        if (wrapperProxy == null) {
            String wrapperJmxName = "Mule:name=WrapperManager";
            JmxSupport jmxSupport = AutoDiscoveryJmxSupportFactory.getInstance().getJmxSupport();
            ObjectName wrapperName = jmxSupport.getObjectName(wrapperJmxName);

            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

            if (!mBeanServer.isRegistered(wrapperName)) {
                String jmxNameDefault = "org.tanukisoftware.wrapper:type=WrapperManager";
                wrapperName = jmxSupport.getObjectName(jmxNameDefault);
                if (!mBeanServer.isRegistered(wrapperName)) {
                    return null;
                }
            }
            // The false flag makes a plain MBean proxy that does not also implement
            // NotificationEmitter.
            wrapperProxy = MBeanServerInvocationHandler.newProxyInstance(mBeanServer, wrapperName, WrapperManagerMBean.class, false);
        }
        return wrapperProxy;
    }

    /**
     * Holder for one injectedHandlers entry: the handler class name, its configuration path and
     * its resolved message type; values are set in the constructor, and its setters are not called
     * in this class.
     */
    private class InjectedHandler {
        private String name;
        private String path;
        private String type;

        InjectedHandler(String name, String path, String type) {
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
}
