/*
 * Loads the agent descriptor once, at construction, and splits it into global, services,
 * transports, internal handler and external handler sections; a missing section becomes an empty
 * map. When Guice installs the module, `configure` binds a type listener that fires only for
 * classes annotated with `@Named`. For each such class it registers a post-configure listener,
 * picks the descriptor section that matches the class's interface, and registers one injector per
 * `@Configurable` field, walking superclass fields first. Each component is also recorded with the
 * verifier as Guice encounters it, and `getConfigurationErrors` reads the verifier's results. The
 * descriptor's environment string feeds both the runtime environment provider and any field named
 * "environment".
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
 * Guice module that handles the configuration of the injected classes.
 */
public class ConfigurablePropertyModule extends AbstractModule {

  public static final Logger LOGGER = LogManager.getLogger();
  public static final String PASSWORD_PROPERTY = "mule.agent.configuration.password";
  public static final String MULE_AGENT_DESCRIPTOR_PLACEHOLDER = "${MULE_AGENT_DESCRIPTOR}";
  public static final String MULE_AGENT_LIB_PLACEHOLDER = "${MULE_AGENT_PLUGIN_LIB}";
  public static final String ENVIRONMENT_KEY = "environment";
  private final ConfigurationVerifier configurationVerifier;
  private final EncryptionService encryptionService;
  private final MuleAgentDescriptor muleAgentDescriptor;
  private final PostConfigureRunner postConfigureRunner;
  private final RuntimeEnvironmentProvider runtimeEnvironmentProvider;
  private Map transportsConfiguration;
  private Map internalHandlers;
  private Map externalHandlers;
  private Map servicesConfiguration;
  private Map globalConfiguration;
  private Map agentConfiguration;
  private String environment;

  public ConfigurablePropertyModule(final String parentDescriptorName, final String confFolder) {
    MasterPasswordProperty masterPassword = MasterPasswordProperty.newInstance(Environment.getInstance());
    // A blank master password selects `NullEncryptionService`; any other value selects
    // `DefaultEncryptionService`. The chosen service is handed to the descriptor that loads the
    // YAML.
    this.encryptionService = masterPassword.isBlank() ? new NullEncryptionService() : new DefaultEncryptionService();
    this.postConfigureRunner = new DefaultPostConfigureRunner();
    this.muleAgentDescriptor = new YamlMuleAgentDescriptor(confFolder, parentDescriptorName, encryptionService);
    // `agentConfiguration` must be loaded before the `getServiceConfiguration` calls below,
    // because they read their sections from it.
    this.agentConfiguration = muleAgentDescriptor.load();
    this.globalConfiguration = getServiceConfiguration("globalConfiguration");
    this.servicesConfiguration = getServiceConfiguration("services");
    this.transportsConfiguration = getServiceConfiguration("transports");
    this.internalHandlers = getServiceConfiguration("internalHandlers");
    this.externalHandlers = getServiceConfiguration("externalHandlers");
    // The verifier is built from the internal handlers section only. Every other section is read
    // elsewhere.
    this.configurationVerifier = new ConfigurationVerifier(this.internalHandlers);
    this.configurationVerifier.addVerificationAlgorithm(new ConfiguredComponentsNotLoadedVerifier());
    // A missing environment key yields null. A non-String value fails this cast with a
    // `ClassCastException`.
    this.environment = (String) this.agentConfiguration.get(ENVIRONMENT_KEY);
    this.runtimeEnvironmentProvider = new DefaultRuntimeEnvironmentProvider(transportsConfiguration, environment);
  }

  /**
   * Returns the named top-level section, or a fresh empty `HashMap` when it is absent, so later
   * lookups need no null checks. A section that is present but is not a map fails the cast.
   */
  private Map getServiceConfiguration(final String sectionName) {
    final Map map = (Map) agentConfiguration.get(sectionName);
    if (map == null) {
      return new HashMap();
    }
    return map;
  }

  @Override
  protected void configure() {
    // The matcher admits only classes carrying `@Named`, so `annotation` in `hear` is never null
    // here.
    bindListener(new RequiredNamedAnnotationMatcher(), new TypeListener() {

      @Override
      public <I> void hear(final TypeLiteral<I> literalType, final TypeEncounter<I> encounter) {
        final Class<? super I> rawType = literalType.getRawType();
        Named annotation = rawType.getAnnotation(Named.class);
        String componentName = annotation.value();
        LOGGER.debug("Registering the component: '{}'.", componentName);
        encounter.register(new PostConfigurableInjectorListener(componentName, postConfigureRunner));
        inspect(encounter, componentName, componentConfiguration(literalType, componentName), rawType);
        configurationVerifier.addComponent(componentName, rawType);
      }

      // Recurses to the superclass before scanning the class's own declared fields, so injectors
      // for inherited fields are registered first. The recursion ends when it reaches a class
      // whose superclass is null, such as `Object`.
      private <I> void inspect(final TypeEncounter<I> encounter, final String componentName,
                               final Map configuration, final Class clazz) {
        if (clazz.getSuperclass() != null) {
          inspect(encounter, componentName, configuration, clazz.getSuperclass());
        }
        for (final Field field : clazz.getDeclaredFields()) {
          if (field.isAnnotationPresent(Configurable.class)) {
            setValue(encounter, field, componentName, configuration);
          }
        }
      }

      // The first matching interface wins, checked in the order services, transports, internal
      // handlers, external handlers. A class implementing both `MuleAgentService` and
      // `AgentTransport` therefore reads from the services section. A class implementing none of
      // these gets null, which leaves only system properties, the global section, the environment
      // value and the defaults.
      private <I> Map componentConfiguration(final TypeLiteral<I> literalType, final String componentName) {
        Map configuration = null;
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

      // Value precedence is: the system property, then the component's own section, then the
      // global section, then the descriptor environment for a field named "environment", then the
      // annotation's default value or method. When none applies, no injector is registered and the
      // field keeps whatever value the class itself gives it.
      private <I> void setValue(final TypeEncounter<I> encounter, final Field field, final String componentName,
                                final Map serviceConfiguration) {
        field.setAccessible(true);

        final Object descriptorValue =
          serviceConfiguration == null ? null : serviceConfiguration.get(field.getName());
        // The system property key is `component.field`. For component "myService" and field
        // "port", the key is "myService.port".
        final String systemPropertyValue = System.getProperty(String.format("%s.%s", componentName, field.getName()));
        final String defaultValue = field.getAnnotation(Configurable.class).value();
        // `getRootConfiguration` checks this same system property first, but that case is already
        // handled by the first branch below. When this value is used, it therefore comes from the
        // global section.
        final Object agentRootDescriptorValue = getRootConfiguration(componentName, field, null);

        if (systemPropertyValue != null) {
          encounter
            .register(new PrimitiveInjector(field, muleAgentDescriptor.getStringFieldValue(field, systemPropertyValue),
                                            componentName, muleAgentDescriptor));
        } else if (descriptorValue != null) {
          encounter
            .register(new PrimitiveInjector(field, muleAgentDescriptor.getFieldValue(field, descriptorValue),
                                            componentName, muleAgentDescriptor));
        } else if (agentRootDescriptorValue != null) {
          encounter
            .register(new PrimitiveInjector(field, muleAgentDescriptor.getFieldValue(field, agentRootDescriptorValue),
                                            componentName, muleAgentDescriptor));
        } else if (field.getName().equals(ENVIRONMENT_KEY)) {
          encounter
            .register(new PrimitiveInjector(field, muleAgentDescriptor.getStringFieldValue(field, environment),
                                            componentName, muleAgentDescriptor));
        } else if ((defaultValue.length() > 0) || (field.getAnnotation(Configurable.class).method().length() > 0)) {
          encounter
            .register(new DefaultMethodPrimitiveInjector(field,
                                                         muleAgentDescriptor.getStringFieldValue(field, defaultValue),
                                                         componentName, muleAgentDescriptor));
        }
      }

      // Returns the system property `prefix.field` if set. Otherwise it returns the global entry
      // for the field name, falling back to `configurationMap`, which is the parent map during
      // recursion. When the result is a map, every `@Configurable` field declared on the field's
      // type is filled in place. For example, with global `proxy: {port: 80}` and `host` missing,
      // the key "host" is resolved from the property "proxy.host" or the global key "host". The
      // prefix is the enclosing field's name, not the component name. Because the maps are changed
      // in place, the global section itself is rewritten.
      private Object getRootConfiguration(final String componentName, final Field field,
                                          final Map configurationMap) {
        //Check System Properties firsts
        final String fieldSystemValue = System.getProperty(String.format("%s.%s", componentName, field.getName()));
        if (fieldSystemValue != null) {
          return fieldSystemValue;
        }
        //After that check the global descriptor configuration
        Object mainConfiguration = globalConfiguration.get(field.getName());
        if ((mainConfiguration == null) && (configurationMap != null)) {
          mainConfiguration = configurationMap.get(field.getName());
        }

        // Map Configuration
        if ((mainConfiguration != null) && Map.class.isAssignableFrom(mainConfiguration.getClass())) {
          final Map mappedConfiguration = (Map) mainConfiguration;
          for (final Field innerField : field.getType().getDeclaredFields()) {
            if (innerField.getAnnotation(Configurable.class) != null) {
              if (mappedConfiguration.get(innerField.getName()) == null) {
                mappedConfiguration
                  .put(innerField.getName(), getRootConfiguration(field.getName(), innerField, mappedConfiguration));
              } else if (Map.class.isAssignableFrom(mappedConfiguration.get(innerField.getName()).getClass())) {
                mappedConfiguration.put(innerField.getName(),
                                        getRootConfiguration(field.getName(), innerField, mappedConfiguration));
              } else {
                // A scalar entry is converted to the inner field's type by the descriptor and
                // stored back in place of the raw value.
                mappedConfiguration.put(innerField.getName(),
                                        muleAgentDescriptor.getFieldValue(innerField,
                                                                          mappedConfiguration
                                                                            .get(innerField.getName())));
              }
            }
          }
        }

        return mainConfiguration;
      }

    });
    // Binding the loaded descriptor instance lets components inject the same descriptor that this
    // module used for conversion.
    bind(MuleAgentDescriptor.class).toInstance(muleAgentDescriptor);
  }

  /**
   * Delegates to the verifier. The result reflects the components recorded while Guice was
   * encountering types.
   */
  public List<String> getConfigurationErrors() {
    return configurationVerifier.getConfigurationErrors();
  }

  public RuntimeEnvironmentProvider getRuntimeEnvironmentProvider() {
    return this.runtimeEnvironmentProvider;
  }
}
