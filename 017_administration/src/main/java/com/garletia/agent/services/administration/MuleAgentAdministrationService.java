/*
 * Administers the agent's injected services, internal handlers and external handlers, each held in
 * its own map keyed by component id. Every lookup by id tries the services map first, then
 * internal handlers, then external handlers, so an id present in more than one map resolves to the
 * earliest. Configuration is read and written by reflection over fields annotated with
 * Configurable, and only DYNAMIC ones are written. An enabled component is disabled for a write,
 * then re-enabled with its post-configure step run. Reading a service's configuration also reports
 * the message types of its internal handlers, worked out from generic interfaces and superclasses.
 * The class also lists local network addresses and reports the Mule and agent versions.
 */
package com.garletia.agent.services.administration;

import com.google.gson.JsonSyntaxException;
import com.garletia.agent.AgentEnableOperationException;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.ConfigurablePropertyModule;
import com.garletia.agent.configuration.PostConfigureInfo;
import com.garletia.agent.configuration.Type;
import com.garletia.agent.domain.administration.AddressInfo;
import com.garletia.agent.domain.administration.ConfigurableField;
import com.garletia.agent.domain.switcher.Component;
import com.garletia.agent.handlers.ExternalMessageHandler;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.services.Switcher;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.mule.config.MuleManifest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

@Named("mule.agent.switcher.service")
@Singleton
public class MuleAgentAdministrationService implements AdministrationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MuleAgentAdministrationService.class);

    /**
     * The keys of this map and of the two handler maps below are the component ids accepted by
     * every method here.
     */
    @Inject
    Map<String, MuleAgentService> services;

    @Inject
    Map<String, InternalMessageHandler> internalHandlers;

    @Inject
    Map<String, ExternalMessageHandler> externalHandlers;

    @Override
    public List<Component> getServiceStatus()
    {
        // Builds one Component per map entry, pairing the key with the component's current
        // isEnabled value, in the map's iteration order; an empty map gives an empty list.
        List<Component> serviceStatus = new LinkedList<Component>();

        for (Map.Entry<String, MuleAgentService> service : services.entrySet())
        {
            serviceStatus.add(new Component(service.getKey(), service.getValue().isEnabled()));
        }

        return serviceStatus;
    }

    @Override
    public List<Component> getInternalHandlerStatus()
    {
        List<Component> internalHandlerStatus = new LinkedList<Component>();

        for (Map.Entry<String, InternalMessageHandler> internalHandler : internalHandlers.entrySet())
        {
            internalHandlerStatus.add(new Component(internalHandler.getKey(), internalHandler.getValue().isEnabled()));
        }

        return internalHandlerStatus;
    }

    @Override
    public List<Component> getExternalHandlerStatus()
    {
        List<Component> externalHandlerStatus = new LinkedList<Component>();

        for (Map.Entry<String, ExternalMessageHandler> externalHandler : externalHandlers.entrySet())
        {
            externalHandlerStatus.add(new Component(externalHandler.getKey(), externalHandler.getValue().isEnabled()));
        }

        return externalHandlerStatus;
    }

    /**
     * Enables or disables one component by id, throwing NoSuchElementException when no map holds
     * the id.
     */
    @Override
    public void switchComponent(String componentId, boolean enable) throws AgentEnableOperationException, NoSuchElementException
    {
        Switcher component = services.get(componentId);

        // Falls through to the next map only when the earlier lookup found nothing, so the search
        // order is services, internal handlers, external handlers.
        component = (component == null) ? internalHandlers.get(componentId) : component;
        component = (component == null) ? externalHandlers.get(componentId) : component;

        if (component != null)
        {
            // If enable throws AgentEnableOperationException, the method exits here and the
            // post-configure step below does not run.
            component.enable(enable);

            // Post-configure runs only after a successful enable; disabling does nothing more than
            // the enable(false) call.
            if (enable)
            {
                PostConfigureInfo postConfigureInfo = new PostConfigureInfo(componentId, component, component.getClass());
                ConfigurablePropertyModule.runPostConfigure(postConfigureInfo);
            }
        }
        else
        {
            throw new NoSuchElementException("Component " + componentId + " does not exist");
        }
    }

    /**
     * Applies a partial update: only the keys present in jsonConfiguration are touched, and every
     * other field keeps its value.
     */
    @Override
    public void changeConfiguration(String componentId, Map<String, String> jsonConfiguration) throws
            IllegalClassFormatException, IllegalArgumentException, IllegalStateException, NoSuchElementException, AgentEnableOperationException
    {
        Switcher component = services.get(componentId);
        component = (component == null) ? internalHandlers.get(componentId) : component;
        component = (component == null) ? externalHandlers.get(componentId) : component;

        if (component != null)
        {
            // Records whether this call disabled the component, so only a component that was
            // enabled on entry is re-enabled at the end; one that was already disabled stays
            // disabled.
            boolean wasDisabled = false;
            if (component.isEnabled())
            {
                LOGGER.info("Your component must be disabled in order to change its configuration, disabling component: " + componentId);
                component.enable(false);
                wasDisabled = true;
            }
            // A key that names no field is logged and skipped, and a field without a DYNAMIC
            // Configurable annotation is silently ignored, so neither stops the remaining keys.
            for (String attribute : jsonConfiguration.keySet())
            {
                // Spring's findField also searches superclasses, so inherited fields can be set by
                // name.
                Field field = ReflectionUtils.findField(component.getClass(), attribute);
                if (field != null)
                {
                    try
                    {
                        Configurable annotation = field.getAnnotation(Configurable.class);
                        if (annotation != null && Type.DYNAMIC.equals(annotation.type()))
                        {
                            field.setAccessible(true);

                            // The string value is converted to the field's declared type. A null
                            // result raises IllegalClassFormatException, which leaves the loop
                            // before the re-enable step: fields already set stay changed and the
                            // component stays disabled.
                            Object newValue = ConfigurablePropertyModule.getStringFieldValue(field.getType(), jsonConfiguration.get(attribute));
                            if (newValue == null)
                            {
                                throw new IllegalClassFormatException();
                            }
                            field.set(component, newValue);
                            // The new value is also passed to updateAgentConfiguration with the
                            // component's class and the field, after the instance field itself is
                            // set.
                            ConfigurablePropertyModule.updateAgentConfiguration(component.getClass(),field,newValue);
                        }
                        // If it's not dynamic, just ignore it
                    }
                    catch (IllegalAccessException e)
                    {
                        LOGGER.error("Could not modify the field " + field.getName(), e);
                    }
                    catch (JsonSyntaxException | NullPointerException npe)
                    {
                        LOGGER.error("Could not modify the field " + field.getName() + ": Invalid JSON format or value");
                        throw new IllegalArgumentException();
                    }
                }
                else
                {
                    LOGGER.error("Could not modify the field " + attribute + ": it does not exit for the component " + componentId);
                }
            }
            if (wasDisabled)
            {
                LOGGER.info("Re-enabling component: " + componentId);
                component.enable(true);
                PostConfigureInfo postConfigureInfo = new PostConfigureInfo(componentId, component, component.getClass());
                ConfigurablePropertyModule.runPostConfigure(postConfigureInfo);
            }
        }
        else
        {
            throw new NoSuchElementException("Component " + componentId + " does not exist");
        }
    }

    /**
     * Replaces the whole dynamic configuration: every DYNAMIC field missing from the map is
     * cleared. For example, {"a":"1"} against DYNAMIC fields a and b sets a to the converted 1 and
     * sets b to null.
     */
    @Override
    public void replaceConfiguration(String componentId, Map<String, String> jsonConfiguration) throws
            IllegalClassFormatException, IllegalArgumentException, IllegalStateException, NoSuchElementException, AgentEnableOperationException
    {
        Switcher component = services.get(componentId);
        component = (component == null) ? internalHandlers.get(componentId) : component;
        component = (component == null) ? externalHandlers.get(componentId) : component;


        // The anonymous callback needs an effectively final reference, and component is reassigned
        // above, so it is copied here.
        final Switcher finalComponent = component;

        if (component != null)
        {
            boolean wasDisabled = false;
            if (component.isEnabled())
            {
                LOGGER.info("Your component must be disabled in order to change its configuration, disabling component: " + componentId);
                component.enable(false);
                wasDisabled = true;
            }
            // doWithFields visits fields of the class and its superclasses. The filter below
            // passes only Configurable fields, and the callback then acts only on the DYNAMIC
            // ones.
            ReflectionUtils.doWithFields(component.getClass(), new ReflectionUtils.FieldCallback() {
                public void doWith(Field field) throws IllegalArgumentException,
                        IllegalAccessException
                {
                    try
                    {
                        Configurable annotation = field.getAnnotation(Configurable.class);
                        if (annotation != null && Type.DYNAMIC.equals(annotation.type()))
                        {
                            field.setAccessible(true);

                            // A missing key and a key mapped to null are treated alike and both
                            // take the clearing branch.
                            if (!(jsonConfiguration.get(field.getName()) == null))
                            {
                                Object newValue = ConfigurablePropertyModule.getStringFieldValue(field.getType(), jsonConfiguration.get(field.getName()));
                                if (newValue == null)
                                {
                                    // Unlike changeConfiguration, a failed conversion here raises
                                    // IllegalArgumentException.
                                    throw new IllegalArgumentException();
                                }
                                field.set(finalComponent, newValue);
                                ConfigurablePropertyModule.updateAgentConfiguration(finalComponent.getClass(),field,newValue);
                            }
                            else
                            {
                                field.set(finalComponent, null);
                                ConfigurablePropertyModule.updateAgentConfiguration(finalComponent.getClass(),field,null);
                            }
                        }
                    }
                    catch (IllegalAccessException e)
                    {
                        LOGGER.error("Could not modify the field " + field.getName(), e);
                    }
                    catch (JsonSyntaxException | NullPointerException npe)
                    {
                        LOGGER.error("Error modifying " + field.getName() + ": Invalid JSON format or value");
                        // On a JSON or null-pointer failure the field is cleared to null before
                        // the exception stops the walk, so earlier fields keep their new values.
                        field.set(finalComponent, null);
                        throw new IllegalArgumentException();
                    }
                }
            }, new ReflectionUtils.FieldFilter() {
                public boolean matches(Field field)
                {
                    Configurable annotation = field.getAnnotation(Configurable.class);
                    return annotation != null;
                }
            });
            // As in changeConfiguration, only a component this call disabled is re-enabled and
            // post-configured.
            if (wasDisabled)
            {
                LOGGER.info("Re-enabling component: " + componentId);
                component.enable(true);
                PostConfigureInfo postConfigureInfo = new PostConfigureInfo(componentId, component, component.getClass());
                ConfigurablePropertyModule.runPostConfigure(postConfigureInfo);
            }
        }
        else
        {
            throw new NoSuchElementException("Component " + componentId + " does not exist");
        }
    }

    @Override
    public Map<String, Object> getConfiguration(String componentId) throws IllegalStateException, NoSuchElementException
    {
        // Each helper returns null when the id is not in its map, so the first map holding the id
        // supplies the result.
        Map<String, Object> configuration = getServiceConfiguration(componentId);
        if (configuration != null)
        {
            return configuration;
        }

        configuration = getInternalHandlerConfiguration(componentId);
        if (configuration != null)
        {
            return configuration;
        }

        configuration = getExternalHandlerConfiguration(componentId);
        if (configuration != null)
        {
            return configuration;
        }

        throw new NoSuchElementException("Component " + componentId + " does not exist");
    }

    @Override
    public List<AddressInfo> listAddresses()
    {
        // A SocketException yields an empty list instead of an exception.
        Enumeration interfaces = null;
        List<AddressInfo> addresses = new LinkedList<AddressInfo>();
        try
        {
            interfaces = NetworkInterface.getNetworkInterfaces();
        }
        catch (SocketException e)
        {
            LOGGER.error("An error occurred while reading the network interfaces: " + e.getMessage());
            return addresses;
        }

        // Emits one AddressInfo per address, so an interface with several addresses, such as one
        // IPv4 and one IPv6, gives several entries with the same interface name.
        while (interfaces.hasMoreElements())
        {
            NetworkInterface inet = (NetworkInterface) interfaces.nextElement();

            Enumeration inetIps = inet.getInetAddresses();
            while (inetIps.hasMoreElements())
            {
                InetAddress i = (InetAddress) inetIps.nextElement();
                AddressInfo addressInfo = new AddressInfo();
                addressInfo.setIp(i.getHostAddress());
                addressInfo.setNetworkInterface(inet.getName());

                addresses.add(addressInfo);
            }
        }
        return addresses;
    }

    public String getMuleVersion()
    {
        return MuleManifest.getProductVersion();
    }

    /**
     * Finds the jar holding this class from the URL of its own class file and reads that jar's
     * manifest. It returns an empty string when the class is not loaded from a jar or the manifest
     * cannot be read.
     */
    public String getAgentVersion()
    {
        Class clazz = this.getClass();
        String className = clazz.getSimpleName() + ".class";
        // Inside a jar the URL looks like
        // jar:file:/x/agent.jar!/com/.../MuleAgentAdministrationService.class; outside one it
        // usually starts with file:.
        String classPath = clazz.getResource(className).toString();
        if (!classPath.startsWith("jar"))
        {
            // Class not from JAR
            return "";
        }
        // Keeps everything up to and including the last "!", then appends the manifest entry, e.g.
        // jar:file:/x/agent.jar!/META-INF/MANIFEST.MF.
        String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
        Manifest manifest = null;
        try (InputStream manifestStream = new URL(manifestPath).openStream())
        {
            manifest = new Manifest(manifestStream);
            Attributes attr = manifest.getMainAttributes();
            // Returns null, not an empty string, when the manifest has no Specification-Version
            // main attribute.
            return attr.getValue("Specification-Version");
        }
        catch (IOException e)
        {
            // Do nothing
        }
        return "";
    }

    /**
     * Builds a service's configuration from its Configurable fields, then adds its handler field
     * types and one entry per internal handler it reports. Returns null when the id is not a
     * service.
     */
    private Map<String, Object> getServiceConfiguration(String componentId)
    {
        if (services.containsKey(componentId))
        {
            MuleAgentService service = services.get(componentId);
            Map<String, Object> serviceConfiguration = getComponentConfiguration(service);

            List<InjectedHandler> injectedHandlers = new ArrayList<InjectedHandler>();
            for (InternalMessageHandler internalHandler : service.getInternalHandlers())
            {
                // Requires each internal handler class to carry a Named annotation; its value
                // forms the path, e.g. /mule/agent/<name>/configuration.
                String path = "/mule/agent/" + internalHandler.getClass().getAnnotation(Named.class).value() + "/configuration";

                // Walks from the handler's concrete class up its superclasses, looking at each
                // class's directly declared generic interfaces for a parameterized one whose raw
                // type is InternalMessageHandler or a subtype.
                java.lang.reflect.Type internalHandlerInterface = null;
                Deque<Class> classHierarchy = new LinkedList<Class>();
                Class subclass = internalHandler.getClass();
                // superclass is kept one step ahead of subclass, so the loop ends after the
                // topmost class has been checked.
                Class superclass = subclass.getSuperclass();
                while (subclass != null) {
                    /* iterate over interfaces */
                    for (java.lang.reflect.Type interfaze : Arrays.asList(subclass.getGenericInterfaces())) {
                        if (interfaze instanceof ParameterizedType && InternalMessageHandler.class.isAssignableFrom((Class<?>) ((ParameterizedType)interfaze).getRawType())) {
                            internalHandlerInterface = interfaze;
                        }
                    }

                    if (internalHandlerInterface != null) {
                        /* found matching interface */
                        break;
                    }

                    // Only classes that did not declare the matching interface are queued, so the
                    // deque ends with the subclass nearest the declaring class.
                    classHierarchy.offer(subclass);

                    subclass = superclass;
                    superclass = (subclass == null) ? null : subclass.getSuperclass();
                }

                // A handler with no parameterized InternalMessageHandler interface anywhere in its
                // hierarchy is left out of injectedHandlers.
                if (internalHandlerInterface == null)
                {
                    continue;
                }

                // The handler's first generic argument can be a type variable declared by a
                // superclass, e.g. A<T> implements InternalMessageHandler<T> and B extends A<Foo>.
                // The walk above queued B and stopped at A, so T is resolved from B's generic
                // superclass A<Foo>, giving Foo. Classes are polled nearest the declaring class
                // first, and argument 0 of each superclass is used.
                java.lang.reflect.Type internalHandlerType = ((ParameterizedType)internalHandlerInterface).getActualTypeArguments()[0];
                Class implementerClass = classHierarchy.pollLast();
                while (internalHandlerType instanceof TypeVariable) {
                    internalHandlerType = ((ParameterizedType)implementerClass.getGenericSuperclass()).getActualTypeArguments()[0];
                    implementerClass = classHierarchy.pollLast();
                }

                // The type is stored as Type.toString(), so a plain class Foo becomes "class Foo"
                // and a parameterized type reads like "Foo<Bar>".
                injectedHandlers.add(new InjectedHandler(internalHandler.getClass().getName(), path, internalHandlerType.toString()));

            }

            // A service's map therefore holds three keys: configurableFields, serviceHandlerTypes
            // and injectedHandlers. A handler's map holds only configurableFields.
            serviceConfiguration.put("serviceHandlerTypes", getServiceHandlerTypes(service));
            serviceConfiguration.put("injectedHandlers", injectedHandlers);
            return serviceConfiguration;
        }
        return null;
    }

    private Map<String, Object> getInternalHandlerConfiguration(String componentId)
    {
        if (internalHandlers.containsKey(componentId))
        {
            return getComponentConfiguration(internalHandlers.get(componentId));
        }
        return null;
    }

    private Map<String, Object> getExternalHandlerConfiguration(String componentId)
    {
        if (externalHandlers.containsKey(componentId))
        {
            return getComponentConfiguration(externalHandlers.get(componentId));
        }
        return null;
    }

    /**
     * Collects every Configurable field of the component's class and superclasses, DYNAMIC or not,
     * with its name, declared type, current value, annotation type and description, under the
     * single key configurableFields.
     */
    private Map<String, Object> getComponentConfiguration(final Object component)
    {
        Map<String, Object> properties = new HashMap<String, Object>();
        final List<ConfigurableField> configurableFields = new ArrayList<ConfigurableField>();
        ReflectionUtils.doWithFields(component.getClass(), new ReflectionUtils.FieldCallback() {
            public void doWith(Field field) throws IllegalArgumentException,
                    IllegalAccessException
            {
                Configurable annotation = field.getAnnotation(Configurable.class);
                if (annotation != null)
                {
                    field.setAccessible(true);
                    try
                    {
                        // A field whose value cannot be read is left out of the list and no error
                        // is raised.
                        Object fieldValue = field.get(component);
                        ConfigurableField configurableField = new ConfigurableField(field.getName(), field.getType(), fieldValue, annotation.type(), annotation.description());
                        configurableFields.add(configurableField);
                    }
                    catch (IllegalAccessException e)
                    {
                        // Do nothing
                    }
                }
            }
        });
        properties.put("configurableFields", configurableFields);
        return properties;
    }

    List<String> getServiceHandlerTypes(MuleAgentService service)
    {
        final List<String> serviceHandlerTypes = new ArrayList<String>();
        ReflectionUtils.doWithFields(service.getClass(), new ReflectionUtils.FieldCallback() {
            public void doWith(Field field) throws IllegalArgumentException,
                    IllegalAccessException
            {
                Inject annotation = field.getAnnotation(Inject.class);
                if (annotation != null)
                {
                    java.lang.reflect.Type genericFieldType = field.getGenericType();
                    // Only type arguments one level deep are inspected, and the raw type must
                    // equal InternalMessageHandler exactly; a subtype interface does not count
                    // here, unlike the isAssignableFrom check in getServiceConfiguration.
                    if (genericFieldType instanceof ParameterizedType)
                    {
                        ParameterizedType aType = (ParameterizedType) genericFieldType;
                        java.lang.reflect.Type[] fieldArgTypes = aType.getActualTypeArguments();
                        for (java.lang.reflect.Type fieldArgType : fieldArgTypes)
                        {
                            if (fieldArgType instanceof ParameterizedType)
                            {
                                if (((ParameterizedType) fieldArgType).getRawType().equals(InternalMessageHandler.class))
                                {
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
     * One entry of the injectedHandlers list: the handler's class name, its configuration path and
     * the string form of its message type.
     */
    private class InjectedHandler
    {
        private String name;

        private String path;

        private String type;

        public InjectedHandler(String name, String path, String type)
        {
            this.name = name;
            this.path = path;
            this.type = type;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getPath()
        {
            return path;
        }

        public void setPath(String path)
        {
            this.path = path;
        }

        public String getType()
        {
            return type;
        }

        public void setType(String type)
        {
            this.type = type;
        }
    }

}
