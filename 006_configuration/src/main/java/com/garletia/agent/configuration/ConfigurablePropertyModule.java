/*
 * Loads the agent descriptor once at construction, splits it into global, service, transport and
 * internal and external handler sections, and inside Guice fills the @Configurable fields of each
 * @Named component from those sections. For each matching type the listener registers a
 * post-configure listener, walks the class hierarchy base class first, and registers one injector
 * per configurable field whose value is picked by a fixed precedence. Values are resolved when the
 * type is encountered, while the injectors write them into each instance later. The descriptor is
 * bound as an instance, the verifier records every encountered component, and the runtime
 * environment provider is built from the transports section and the descriptor's environment key.
 */
package com.garletia.agent.configuration;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;
import com.garletia.agent.configuration.descriptor.YamlMuleAgentDescriptor;
import com.garletia.agent.configuration.encryption.DefaultPasswordEncryptor;
import com.garletia.agent.configuration.encryption.NullPasswordEncryptor;
import com.garletia.agent.configuration.encryption.PasswordEncryptor;
import com.garletia.agent.configuration.postconfigure.DefaultPostConfigureRunner;
import com.garletia.agent.configuration.postconfigure.PostConfigurableInjectorListener;
import com.garletia.agent.configuration.postconfigure.PostConfigureRunner;
import com.garletia.agent.configuration.properties.MasterPasswordProperty;
import com.garletia.agent.configuration.verifier.ConfigurationVerifier;
import com.garletia.agent.configuration.verifier.ConfiguredComponentsNotLoadedVerifier;
import com.garletia.agent.handlers.ExternalMessageHandler;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.transport.AgentTransport;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigurablePropertyModule extends AbstractModule {

    public final static Logger LOGGER = LogManager.getLogger();

    public static final String PASSWORD_PROPERTY = "mule.agent.configuration.password";

    public static final String MULE_AGENT_DESCRIPTOR_PLACEHOLDER = "${MULE_AGENT_DESCRIPTOR}";

    public static final String MULE_AGENT_LIB_PLACEHOLDER = "${MULE_AGENT_PLUGIN_LIB}";

    /**
     * Used both as the top-level descriptor key for the environment and as the field name that
     * receives that value in setValue.
     */
    public static final String ENVIRONMENT_KEY = "environment";

    private final ConfigurationVerifier configurationVerifier;

    private final PasswordEncryptor passwordEncryptor;

    private final MuleAgentDescriptor muleAgentDescriptor;

    private final PostConfigureRunner postConfigureRunner;

    private final RuntimeEnvironmentProvider runtimeEnvironmentProvider;

    private Map transportsConfiguration;

    private Map internalHandlers;

    private Map externalHandlers;

    private Map servicesConfiguration;

    /**
     * Root-level fallback for any component field; getRootConfiguration can overwrite nested
     * entries here in place with converted values.
     */
    private Map globalConfiguration;

    private Map agentConfiguration;

    private String environment;

    /**
     * Order matters: the descriptor must be loaded before the sections are read, internalHandlers
     * must exist before the verifier is built, and environment must be read before the runtime
     * provider is created.
     */
    public ConfigurablePropertyModule(String parentDescriptorName, String confFolder) {

        MasterPasswordProperty masterPassword = MasterPasswordProperty.newInstance(Environment.getInstance());
        // A blank master password selects NullPasswordEncryptor; otherwise its value seeds
        // DefaultPasswordEncryptor, which is handed to the descriptor before load runs.
        passwordEncryptor = masterPassword.isBlank() ? new NullPasswordEncryptor() : new DefaultPasswordEncryptor(masterPassword.getValue());
        postConfigureRunner = new DefaultPostConfigureRunner();
        muleAgentDescriptor = new YamlMuleAgentDescriptor(confFolder, parentDescriptorName, passwordEncryptor);
        agentConfiguration = muleAgentDescriptor.load();
        globalConfiguration = getServiceConfiguration("globalConfiguration");
        servicesConfiguration = getServiceConfiguration("services");
        transportsConfiguration = getServiceConfiguration("transports");
        internalHandlers = getServiceConfiguration("internalHandlers");
        externalHandlers = getServiceConfiguration("externalHandlers");
        configurationVerifier = new ConfigurationVerifier(internalHandlers);
        configurationVerifier.addVerificationAlgorithm(new ConfiguredComponentsNotLoadedVerifier());
        environment = (String) agentConfiguration.get(ENVIRONMENT_KEY);
        runtimeEnvironmentProvider = new DefaultRuntimeEnvironmentProvider(transportsConfiguration, environment);
    }

    /**
     * Returns the named top-level section, or a new empty map when it is absent, so later get
     * calls on the section fields never hit null; the empty map is not stored back into
     * agentConfiguration.
     */
    private Map getServiceConfiguration(String services) {
        Map<String,Object> map = (Map) agentConfiguration.get(services);
        if (map == null) {
            return new HashMap<String, Object>();
        }
        return map;
    }

    @Override
    protected void configure() {
        // RequiredNamedAnnotationMatcher limits hear to types carrying javax.inject.Named, which
        // is why the annotation read below is never null.
        bindListener(new RequiredNamedAnnotationMatcher<>(), new TypeListener() {
            @Override
            public <I> void hear(TypeLiteral<I> literalType, final TypeEncounter<I> encounter) {
                final Class<? super I> rawType = literalType.getRawType();

                //until here we have the "Named" annotations on classes that implements transport , handler or service
                final javax.inject.Named annotation = rawType.getAnnotation(javax.inject.Named.class);
                //this is the name that we are going to use for the transports and handlers
                String componentName = annotation.value();
                LOGGER.debug("Registering the component: '{}'.", componentName);
                encounter.register(new PostConfigurableInjectorListener(componentName, postConfigureRunner));
                // The component's own section is chosen by its type and may be null, which
                // setValue tolerates.
                inspect(encounter, componentName, componentConfiguration(literalType, componentName), rawType);
                //this verifier don't say anything relative to the success or the failure of the configuration of the agent
                //it just registers the configurable components in order to validate them latter
                configurationVerifier.addComponent(componentName, rawType);
            }

            private <I> void inspect(final TypeEncounter<I> encounter,
                                     String componentName, Map configuration, Class clazz) {
                // Superclasses are handled first, so inherited @Configurable fields get their
                // injectors before the subclass's own; recursion stops when getSuperclass returns
                // null.
                if (clazz.getSuperclass() != null) {
                    this.inspect(encounter, componentName, configuration, clazz.getSuperclass());
                }
                // Iterate over all the fields to perform the dependency injection
                for (final Field field : clazz.getDeclaredFields()) {
                    //we have the name of the field and we are going to search in the serviceConfiguration in order to find a value for that

                    if (field.isAnnotationPresent(Configurable.class)) {
                        setValue(encounter, field, componentName, configuration);
                    }
                }
            }

            // Checks service, transport, internal handler and external handler in that order, so a
            // type implementing two takes the first match; a type implementing none, or with no
            // entry under its name, yields null.
            private <I> Map componentConfiguration(TypeLiteral<I> literalType, String componentName) {
                Map configuration = null;
                //check if it's a service , a transport or a handler in order to get the proper values corresponding to this component
                //that are stored in the descriptor
                if (MuleAgentService.class.isAssignableFrom(literalType.getRawType())) {
                    configuration = (Map) servicesConfiguration.get(componentName);
                } else if (AgentTransport.class.isAssignableFrom(literalType.getRawType())) {
                    configuration = (Map) transportsConfiguration.get(componentName);
                } else if (InternalMessageHandler.class.isAssignableFrom(literalType.getRawType())) {
                    configuration = (Map) internalHandlers.get(componentName);
                } else if (ExternalMessageHandler.class.isAssignableFrom(literalType.getRawType())) {
                    configuration = (Map) externalHandlers.get(componentName);
                }
                return configuration;
            }

            private <I> void setValue(final TypeEncounter<I> encounter, Field field, String componentName, Map serviceConfiguration) {
                /**
                 * Priority of settings:
                 * 1) System property
                 * 2) Descriptor config (component level)
                 * 3) Global config (root level)
                 * 4) Environment
                 * 5) Default value or default method
                 * */

                field.setAccessible(true);
                Object descriptorValue = serviceConfiguration == null ? null : serviceConfiguration.get(field.getName());
                // Example: component rest.agent.transport with field port reads system property
                // rest.agent.transport.port; if set it beats the descriptor's transports entry for
                // that component, which beats globalConfiguration's port.
                String systemPropertyValue = System.getProperty(String.format("%s.%s", componentName, field.getName()));
                String defaultValue = field.getAnnotation(Configurable.class).value();
                // Computed even when a higher source wins; the call can rewrite nested maps inside
                // globalConfiguration, so later encounters read already-converted entries.
                Object agentRootDescriptorValue = getRootConfiguration(componentName, field, null);

                //look if the system property was set (could be a JMV parameter in runtime)
                if (systemPropertyValue != null) {
                    // System property values are strings, so they are converted by the field's
                    // type through getStringFieldValue, while descriptor values go through
                    // getFieldValue.
                    encounter.register(new PrimitiveInjector<>(
                            field, muleAgentDescriptor.getStringFieldValue(field, systemPropertyValue),
                            componentName, muleAgentDescriptor));
                //now look into the descriptor (component level)
                } else if (descriptorValue != null) {
                    encounter.register(new PrimitiveInjector<>(field,
                            muleAgentDescriptor.getFieldValue(field, descriptorValue),
                            componentName, muleAgentDescriptor));

                //now look into the descriptor (root level)
                } else if (agentRootDescriptorValue != null) {
                    encounter.register(new PrimitiveInjector<>(field,
                            muleAgentDescriptor.getFieldValue(field, agentRootDescriptorValue),
                            componentName, muleAgentDescriptor));

                //now look for the environment key
                } else if (field.getName().equals(ENVIRONMENT_KEY)) {
                    // Reached only by a field literally named environment that no higher source
                    // supplied; it gets the descriptor's top-level environment string.
                    encounter.register(new PrimitiveInjector<>(field,
                            muleAgentDescriptor.getStringFieldValue(field, environment),
                            componentName, muleAgentDescriptor));
                } else if (defaultValue.length()>0 || field.getAnnotation(Configurable.class).method().length() > 0) {
                    // Reached when a default string or a method name is set; the injector calls
                    // the named public no-argument method on the instance and uses the converted
                    // default when no method is named or the call fails. With neither set, nothing
                    // is registered and the field keeps whatever the class assigns.
                    encounter.register(new DefaultMethodPrimitiveInjector<>(
                            field, muleAgentDescriptor.getStringFieldValue(field, defaultValue),
                            componentName, muleAgentDescriptor));
                }
            }

            // Returns the system property componentName.fieldName if set, else the same-named key
            // in globalConfiguration, else that key in configurationMap. When the result is a map,
            // every @Configurable field of the field's declared type is filled into that map by
            // recursion.
            private Object getRootConfiguration(String componentName, Field field, Map configurationMap) {
                String fieldSystemValue = System.getProperty(String.format("%s.%s", componentName, field.getName()));

                if (fieldSystemValue != null) {
                    return fieldSystemValue;
                }

                Object mainConfiguration = globalConfiguration.get(field.getName());

                if (mainConfiguration == null && configurationMap!=null) {
                    mainConfiguration = configurationMap.get(field.getName());
                }

                // Only map values are expanded; scalars are returned as stored and converted later
                // by getFieldValue in setValue.
                if (mainConfiguration != null && Map.class.isAssignableFrom(mainConfiguration.getClass())) {
                    Map mappedConfiguration = (Map) mainConfiguration;
                    for (Field innerField : field.getType().getDeclaredFields()) {
                        if (innerField.getAnnotation(Configurable.class) != null) {
                            //then we have to inject inner objects
                            if (mappedConfiguration.get(innerField.getName()) == null) {
                                // Nested lookups use the outer field name as prefix: for field
                                // proxy with inner field host, the system property proxy.host is
                                // checked, then the top-level global key host.
                                mappedConfiguration.put(innerField.getName(), getRootConfiguration(field.getName(), innerField, mappedConfiguration));
                            } else if (Map.class.isAssignableFrom((mappedConfiguration.get(innerField.getName())).getClass())) {
                                // we are in the case of a map inside a map
                                mappedConfiguration.put(innerField.getName(), getRootConfiguration(field.getName(), innerField, mappedConfiguration));
                            } else {
                                //in this case is just a value
                                mappedConfiguration.put(innerField.getName(), muleAgentDescriptor.getFieldValue(innerField, mappedConfiguration.get(innerField.getName())));
                            }
                        }
                    }
                }
                return mainConfiguration;
            }
        });
        // Components that inject MuleAgentDescriptor get the same instance used here for value
        // conversion.
        bind(MuleAgentDescriptor.class).toInstance(muleAgentDescriptor);
    }


    /**
     * The verifier was built from internalHandlers and holds the components added in hear.
     */
    public List<String> getConfigurationErrors() {
        return this.configurationVerifier.getConfigurationErrors();
    }

    /**
     * Created in the constructor, so it is available before configure runs or any injector exists.
     */
    public RuntimeEnvironmentProvider getRuntimeEnvironmentProvider() {
        return runtimeEnvironmentProvider;
    }
}
