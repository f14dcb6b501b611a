/*
 * Loads the agent descriptor once at construction and splits it into global, services, transports,
 * internal-handler and external-handler maps, each empty when its section is absent. configure
 * then installs a Guice type listener. For every matched type, the listener reads the @Named
 * component name, attaches a post-configure listener, walks the class and its superclasses for
 * @Configurable fields, and registers one injector per field whose value it can resolve.
 * Resolution prefers a system property, then the component's own section, then the global section,
 * then the top-level environment for a field named environment, then the annotation's default or
 * method. Each encountered component is also recorded in the verifier that getConfigurationErrors
 * reports from.
 */
package com.garletia.agent.configuration;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;
import com.garletia.agent.configuration.descriptor.YamlMuleAgentDescriptor;
import com.garletia.agent.configuration.encryption.DefaultEncryptionService;
import com.garletia.agent.configuration.encryption.NullEncryptionService;
import com.garletia.agent.configuration.postconfigure.DefaultPostConfigureRunner;
import com.garletia.agent.configuration.postconfigure.PostConfigurableInjectorListener;
import com.garletia.agent.configuration.postconfigure.PostConfigureRunner;
import com.garletia.agent.configuration.properties.MasterPasswordProperty;
import com.garletia.agent.configuration.verifier.ConfigurationVerifier;
import com.garletia.agent.configuration.verifier.ConfiguredComponentsNotLoadedVerifier;
import com.garletia.agent.handlers.ExternalMessageHandler;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.EncryptionService;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.transport.AgentTransport;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Guice module that injects configuration properties into Guice components
 * using the {@link Configurable} annotation.
 */
public class ConfigurablePropertyModule extends AbstractModule {

    public static final Logger LOGGER = LogManager.getLogger();

    private static final String HANDLERS_CONFIG_ATTRIBUTE = "internalHandlers";

    private static final String TRANSPORTS_CONFIG_ATTRIBUTE = "transports";

    private static final String SERVICES_CONFIG_ATTRIBUTE = "services";

    private static final String GLOBAL_CONFIG_ATTRIBUTE = "globalConfiguration";

    public static final String PASSWORD_PROPERTY = "mule.agent.configuration.password";

    public static final String MULE_AGENT_DESCRIPTOR_PLACEHOLDER = "${MULE_AGENT_DESCRIPTOR}";

    public static final String MULE_AGENT_LIB_PLACEHOLDER = "${MULE_AGENT_PLUGIN_LIB}";

    /**
     * Key of the top-level environment entry, and also the field name that receives that value as
     * a fallback.
     */
    public static final String ENVIRONMENT_KEY = "environment";

    private final ConfigurationVerifier configurationVerifier;

    private final EncryptionService encryptionService;

    private final MuleAgentDescriptor muleAgentDescriptor;

    private final PostConfigureRunner postConfigureRunner;

    private final RuntimeEnvironmentProvider runtimeEnvironmentProvider;

    /**
     * Section maps taken from the loaded descriptor; none is null after construction, because
     * missing sections become empty maps.
     */
    private Map transportsConfiguration;

    private Map internalHandlers;

    private Map externalHandlers;

    private Map servicesConfiguration;
    private Map globalConfiguration;

    private Map agentConfiguration;

    private String environment;



    /**
     * Builds a new Guice module based on the specified descriptor file.
     *
     * @param parentDescriptorName the start point for the descriptor loading.
     * @param confFolder           the configuration folder.
     */
    public ConfigurablePropertyModule(String parentDescriptorName, String confFolder) {
        MasterPasswordProperty masterPassword = MasterPasswordProperty.newInstance(Environment.getInstance());
        // Encryption is enabled only when the master password read from the environment is not
        // blank; otherwise NullEncryptionService is handed to the descriptor.
        this.encryptionService = masterPassword.isBlank() ? new NullEncryptionService() : new DefaultEncryptionService();
        this.postConfigureRunner = new DefaultPostConfigureRunner();
        this.muleAgentDescriptor = new YamlMuleAgentDescriptor(confFolder, parentDescriptorName, encryptionService);
        // Must run before the section lookups below, which all read agentConfiguration.
        this.agentConfiguration = this.muleAgentDescriptor.load();
        this.globalConfiguration = getServiceConfiguration(GLOBAL_CONFIG_ATTRIBUTE);
        this.servicesConfiguration = getServiceConfiguration(SERVICES_CONFIG_ATTRIBUTE);
        this.transportsConfiguration =  getServiceConfiguration(TRANSPORTS_CONFIG_ATTRIBUTE);
        this.internalHandlers = getServiceConfiguration(HANDLERS_CONFIG_ATTRIBUTE);
        this.externalHandlers = getServiceConfiguration("externalHandlers");

        // The verifier is seeded with the internal handler section only; components are added to
        // it later as Guice encounters them.
        this.configurationVerifier = new ConfigurationVerifier(this.internalHandlers);
        this.configurationVerifier.addVerificationAlgorithm(new ConfiguredComponentsNotLoadedVerifier());
        // Null when the descriptor has no environment entry; a non-string value fails this cast.
        this.environment = (String) agentConfiguration.get(ENVIRONMENT_KEY);
        this.runtimeEnvironmentProvider = new DefaultRuntimeEnvironmentProvider(this.transportsConfiguration,this.environment);
    }

    @SuppressWarnings("unchecked")
    private Map getServiceConfiguration(String services) {
        Map servicesConfiguration = (Map) this.agentConfiguration.get(services);
        if (servicesConfiguration == null) {
            return new HashMap();
        }
        return servicesConfiguration;
    }

    /**
     * Binds all the @Named annotated components with the configured values in
     * the descriptor file.
     */
    @Override
    protected void configure() {
        bindListener(new RequiredNamedAnnotationMatcher(), new TypeListener() {
            @SuppressWarnings("unchecked")
            @Override
            public <I> void hear(TypeLiteral<I> literalType, TypeEncounter<I> encounter) {
                final Class<? super I> rawType = literalType.getRawType();
                // Assumes every matched type carries javax.inject.Named; a type without it makes
                // annotation null, and this line throws.
                Named annotation = rawType.getAnnotation(Named.class);
                final String componentName = annotation.value();
                LOGGER.debug("Registering the component: '{}'.", componentName);
                encounter.register(new PostConfigurableInjectorListener<>(componentName, postConfigureRunner));

                // Which section is searched depends on the component interface the type
                // implements; see componentConfiguration.
                inspect(encounter, componentName, componentConfiguration(literalType, componentName), rawType);

                // Each component type reaching this listener is recorded under its name for
                // getConfigurationErrors.
                configurationVerifier.addComponent(componentName, rawType);
            }

            private <I> void inspect(TypeEncounter<I> encounter, final String componentName, final Map serviceConfiguration, final Class rawType) {
                // Superclasses are handled first, so inherited @Configurable fields get their
                // injectors before the subclass's own. Recursion stops after Object, whose
                // superclass is null.
                Class fieldSuperClass = rawType.getSuperclass();
                if (fieldSuperClass != null) {
                    inspect(encounter, componentName, serviceConfiguration, fieldSuperClass);
                }

                for (Field declaredField : rawType.getDeclaredFields()) {
                    if (declaredField.isAnnotationPresent(Configurable.class)) {
                        setValue(encounter, declaredField, componentName, serviceConfiguration);
                    }
                }
            }

            // Checks services, transports, internal handlers and external handlers in that order
            // and uses the first interface the type implements. A type implementing none, or with
            // no entry under its name, gets null, so its fields fall through to the global and
            // default sources.
            private <I> Map componentConfiguration(final TypeLiteral<I> literalType, final String componentName) {
                Map componentConfiguration = null;
                if (MuleAgentService.class.isAssignableFrom(literalType.getRawType())) {
                    componentConfiguration = (Map) servicesConfiguration.get(componentName);
                } else if (AgentTransport.class.isAssignableFrom(literalType.getRawType())) {
                    componentConfiguration = (Map) transportsConfiguration.get(componentName);
                } else if (InternalMessageHandler.class.isAssignableFrom(literalType.getRawType())) {
                    componentConfiguration = (Map) internalHandlers.get(componentName);
                } else if (ExternalMessageHandler.class.isAssignableFrom(literalType.getRawType())) {
                    componentConfiguration = (Map) externalHandlers.get(componentName);
                }
                return componentConfiguration;
            }
            @SuppressWarnings("unchecked")
            private <I> void setValue(TypeEncounter<I> encounter, Field declaredField, final String componentName, final Map serviceConfiguration) {
              // Needed so the registered injectors can write private fields.
              declaredField.setAccessible(true);
                Object moduleValue = serviceConfiguration == null ? null : serviceConfiguration.get(declaredField.getName());
                // The per-component override key is componentName.fieldName; for component agent.x
                // and field port it reads -Dagent.x.port.
                String systemProperty = System.getProperty(String.format("%s.%s", componentName,
                        declaredField.getName()));
                String defaultValue = declaredField.getAnnotation(Configurable.class).value();
                // Evaluated for every field even when a higher-priority source wins, and may fill
                // nested global maps in place; the null map means there is no parent scope.
                Object agentRootDescriptorValue = getRootConfiguration(componentName, declaredField, null);

                // A system property is a plain string, so it is converted with
                // getStringFieldValue, while descriptor values go through getFieldValue.
                if (systemProperty != null) {
                    encounter.register(new PrimitiveInjector(declaredField,
                            muleAgentDescriptor.getStringFieldValue(declaredField, systemProperty), componentName,
                            muleAgentDescriptor));
                } else if (moduleValue != null) {
                    encounter.register(new PrimitiveInjector(declaredField,
                            muleAgentDescriptor.getFieldValue(declaredField, moduleValue), componentName,
                            muleAgentDescriptor));
                } else if(agentRootDescriptorValue != null) {
                  encounter.register(new PrimitiveInjector(declaredField,
                          muleAgentDescriptor.getFieldValue(declaredField, agentRootDescriptorValue), componentName,
                          muleAgentDescriptor));
                }else if (declaredField.getName().equals(ENVIRONMENT_KEY)) {
                    encounter.register(new PrimitiveInjector(declaredField,
                            muleAgentDescriptor.getStringFieldValue(declaredField, environment), componentName,
                            muleAgentDescriptor));
                } else if(defaultValue.length()>0 || declaredField.getAnnotation(Configurable.class).method().length()>0) {
                  encounter.register(new DefaultMethodPrimitiveInjector(declaredField,
                          muleAgentDescriptor.getStringFieldValue(declaredField, defaultValue), componentName,
                          muleAgentDescriptor));
                }
            }

            @SuppressWarnings("unchecked")
            private Object getRootConfiguration(final String componentName, final Field config, final Map configurationMap) {

                final String systemProperty = System.getProperty(String.format("%s.%s", componentName, config.getName()));
                if(systemProperty != null) { //first case we look for a system property.
                  return systemProperty;
                }

                // Global entries are looked up by field name only, so a top-level global entry
                // with the same name as a nested field wins over the nested map's own value.
                Object mainConfiguration = globalConfiguration.get(config.getName());
                if(mainConfiguration == null && configurationMap != null) { //if we don't find it back in the root search for it on the parent's scope;
                   mainConfiguration = configurationMap.get(config.getName());
                }

                //we loop in case the mainConfiguration is a mapping value and is by reference, instead of ot just reflect on it
                if(mainConfiguration != null && Map.class.isAssignableFrom(mainConfiguration.getClass())) {
                  Map mappedConfiguration = (Map) mainConfiguration;
                  for (Field innerConfig : config.getType().getDeclaredFields()) {
                      if (innerConfig.getAnnotation(Configurable.class) != null) {
                          // For a missing entry, recursion uses the outer field name as the
                          // prefix, so field timeout inside http is read from -Dhttp.timeout or
                          // from a global timeout entry. A null result is stored as well.
                          if (mappedConfiguration.get(innerConfig.getName()) == null) {
                              mappedConfiguration.put(innerConfig.getName(), getRootConfiguration(config.getName(), innerConfig, mappedConfiguration));
                          } else if (Map.class.isAssignableFrom(mappedConfiguration.get(innerConfig.getName()).getClass())) {
                              mappedConfiguration.put(innerConfig.getName(), getRootConfiguration(config.getName(), innerConfig, mappedConfiguration));
                          } else {
                              // For a scalar, the entry is replaced by its converted form via
                              // getFieldValue.
                              mappedConfiguration.put(innerConfig.getName(), muleAgentDescriptor.getFieldValue(innerConfig, mappedConfiguration.get(innerConfig.getName())));
                          }
                      }
                  }
                }

                return mainConfiguration;
            }
        });

        // Exposes the same descriptor instance to components that inject MuleAgentDescriptor.
        bind(MuleAgentDescriptor.class).toInstance(muleAgentDescriptor);
    }

    /**
     * @return a list of the errors in the configuration, if the list is empty
     * there is no configuration errors.
     */
    public List<String> getConfigurationErrors() {
        // Reflects only the components Guice has encountered so far, so the list is meaningful
        // once the injector has been created.
        return configurationVerifier.getConfigurationErrors();
    }

    public RuntimeEnvironmentProvider getRuntimeEnvironmentProvider() {
        return runtimeEnvironmentProvider;
    }
}
