/*
 * Boots the Mule agent plugin in a fixed order. The constructor resolves the configuration folder
 * and reads a server ID from the keystore certificate to tag a rolling log file. It then
 * initialises the security manager and builds a Guice injector from ServiceLoader-provided
 * modules, the descriptor property module and any extra jars under lib/modules, and takes the
 * lifecycle manager, transport manager and administration service from it. The container then
 * calls the setters to hand over runtime services, which are forwarded only if construction got as
 * far as the lifecycle manager. initialise() rethrows a recorded descriptor failure, start()
 * checks the license and the injected pieces before initialising and starting transports and
 * services, and stop() and dispose() tear them down.
 */
package com.garletia.agent;

import com.google.inject.Binding;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.garletia.agent.configuration.ConfigurablePropertyModule;
import com.garletia.agent.configuration.NotAvailableMatcher;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptorWrapper;
import com.garletia.agent.configuration.descriptor.YamlBuilder;
import com.garletia.agent.configuration.encryption.EncryptionServiceBuilder;
import com.garletia.agent.configuration.guice.HierarchyModule;
import com.garletia.agent.configuration.guice.ModuleProvider;
import com.garletia.agent.handlers.ExternalMessageHandler;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.security.AgentSecurityManager;
import com.garletia.agent.security.AgentSecurityManagerBuilder;
import com.garletia.agent.security.FipsUtils;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.AgentVersionService;
import com.garletia.agent.services.EncryptionService;
import com.garletia.agent.services.LicenseService;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.util.DefaultAgentVersionService;
import com.garletia.agent.util.DefaultLicenseService;
import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.module.plugin.api.management.MuleInstanceManager;
import com.garletia.mule.runtime.module.plugin.api.management.MuleInstanceManagerAware;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.WireModule;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.service.ServiceRepository;
import org.mule.runtime.container.api.CoreExtensionsAware;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.core.api.lifecycle.StartException;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;
import org.mule.runtime.module.reboot.api.MuleContainerBootstrapUtils;
import org.mule.runtime.module.tooling.api.ToolingService;
import org.mule.runtime.module.tooling.api.ToolingServiceAware;

/**
 * Fields filled in the constructor stay null when construction returns early or fails, which is
 * why the setters and lifecycle methods test them before use instead of assuming a complete
 * object.
 */
public class AgentPlugin implements CoreExtensionsAware, MulePlugin, DeploymentServiceAware, ToolingServiceAware, MuleInstanceManagerAware {

    private static final Logger LOGGER = (Logger) LogManager.getLogger(AgentPlugin.class);

    /**
     * Read by isDisabledOnEnvironment with Boolean.parseBoolean, so only a case-insensitive "true"
     * disables the agent; an unset property or any other value leaves it enabled.
     */
    private static final String AGENT_DISABLE_SYSTEM_PROPERTY = "disable.mule.agent";
    /**
     * Read with Boolean.getBoolean, which looks up the system property of this name and is true
     * only for "true", ignoring case.
     */
    private static final String ENHANCE_MULE_DEPLOYMENT_SERVICE_STARTUP_LISTENERS = "enhance.mule.deployment.service.startup.listeners";

    private static final String LIB_FOLDER = "lib";
    private static final String MODULES_FOLDER = "modules";
    private static final String JAR_FILE = "jar";
    /**
     * When this property is blank, the constructor writes the default mule.home/conf back into it,
     * so later readers of the property see the same folder as the constructor.
     */
    private static final String CONFIGURATION_FOLDER_PROPERTY = "mule.agent.configuration.folder";
    private static final String DESCRIPTOR_FILE = "mule-agent.yml";
    private static final String KEYSTORE_FILE = "mule-agent.jks";
    private static final String KEYSTORE_ALIAS = "agent";

    // Appender stuff:
    public static final String MULE_LOGS_FOLDER = "logs";
    public static final String MULE_LOG4J2_CONFIGURATION_FILE = "log4j2.xml";
    public static final String MULE_AGENT_APPENDER = "mule-agent-appender";
    public static final String MULE_AGENT_DEFAULT_LOG_FILE = "mule_agent.log";

    /**
     * Assigned once in createInjector; it stays null if the constructor returned before building
     * it.
     */
    protected Injector injector;
    /**
     * Initialised at declaration, so start() can check the license even when the constructor
     * returned early.
     */
    protected LicenseService licenseUtils = new DefaultLicenseService();
    protected AgentServiceLifecycleManager serviceLifecycleManager;
    protected AgentTransportManager transportManager;
    protected AdministrationService administrationService;
    protected DeploymentService deploymentService;
    protected ToolingService toolingService;
    protected MuleInstanceManager muleInstanceManager;
    protected List<MuleCoreExtension> coreExtensions;
    protected AgentVersionService agentVersionService = new DefaultAgentVersionService();
    /**
     * The constructor cannot throw the descriptor parse failure, so it is kept here and rethrown
     * by initialise() wrapped in an InitialisationException.
     */
    private Throwable malformedDescriptorException;
    private ServiceRepository serviceRepository;
    /**
     * Field initialisers run before the constructor body, so this is ready when the constructor
     * reaches getServerIdFromCertificate and, through it, getKeystorePassword.
     */
    private EncryptionService encryptorService = EncryptionServiceBuilder.newInstance().build();

    public AgentPlugin() {
        String confFolder = System.getProperty(CONFIGURATION_FOLDER_PROPERTY);
        if (StringUtils.isBlank(confFolder)) {
            confFolder = System.getProperty("mule.home") + File.separator + "conf";
            System.setProperty(CONFIGURATION_FOLDER_PROPERTY, confFolder);
        }
        LOGGER.debug("Configuration folder: {}", confFolder);
        ConfigurablePropertyModule configurablePropertyModule;

        String keystoreFilePath = confFolder + File.separator + KEYSTORE_FILE;
        String descriptorFilePath = confFolder + File.separator + DESCRIPTOR_FILE;
        File keystoreFile = new File(keystoreFilePath);
        String serverId;
        // A missing keystore is not an error; the server ID becomes "N/A" and appears that way in
        // every agent log line.
        if (keystoreFile.exists()) {
            serverId = getServerIdFromCertificate(keystoreFilePath, descriptorFilePath);
        } else {
            LOGGER.info("Mule agent keystore file does not exits in {}.", keystoreFilePath);
            serverId = "N/A";
        }
        // The server ID is built into the log layout pattern, so it has to be resolved before the
        // appender is created.
        configureFileLogger(serverId);

        LOGGER.info("Starting Mule Agent Version: {} ; {}", agentVersionService.getSpecificationVersion(),
                                                            agentVersionService.getImplementationVersion());

        // If the security manager fails, construction ends with no injector; the setters then
        // ignore their services, and start() throws because serviceRepository stays null, provided
        // the license check passes first.
        try {
            AgentSecurityManager agentSecurityManager = AgentSecurityManagerBuilder.newInstance().useFipsConfigurationProperty().build();
            agentSecurityManager.initialize();
            String message = agentSecurityManager.isFipsEnabled() ? "enabled" : "disabled";
            LOGGER.info("Agent Security Manager initialized successfully: fips mode ({})", message);
        } catch (Exception e) {
            LOGGER.info("Failed to initialize the Agent Security Manager. Reason {} {}", e.getClass().getSimpleName(), e.getMessage());

            return;
        }

        try {
            // A malformed descriptor raises IllegalStateException here; construction stops and
            // initialise() reports the stored exception.
            configurablePropertyModule = new ConfigurablePropertyModule(DESCRIPTOR_FILE, confFolder);
        } catch (IllegalStateException e) {
            malformedDescriptorException = e;
            return;
        }

        // From here any exception is only logged; fields assigned before the failure keep their
        // values and the later ones stay null.
        try {
            NotAvailableMatcher matcher = new NotAvailableMatcher(configurablePropertyModule.getRuntimeEnvironmentProvider());
            List<Module> modules = new LinkedList<>();
            // Each ModuleProvider visible to the plugin's class loader contributes the modules it
            // selects with the matcher, and the descriptor's property module is appended after all
            // of them.
            ServiceLoader.load(ModuleProvider.class, this.getClass().getClassLoader())
                         .iterator()
                         .forEachRemaining(provider -> modules.addAll(provider.getModules(matcher)));
            modules.add(configurablePropertyModule);

            String modulesPath = getModulesPath();
            if (modulesPath != null) {
                List<URL> extraModules = getExtraModulesPaths(modulesPath);
                if (!extraModules.isEmpty()) {
                    // Holds only jars that the plugin's class loader does not already list, so no
                    // class is scanned twice; they are loaded through a loader over them whose
                    // parent is the plugin's.
                    URL[] jars = extraModules.toArray(new URL[extraModules.size()]);
                    modules.add(new SpaceModule(new URLClassSpace(new URLClassLoader(jars, this.getClass().getClassLoader()), jars)));
                }
            }

            // createInjector appends the hierarchy module to this same list before building the
            // injector.
            createInjector(modules);

            serviceLifecycleManager = injector.getInstance(AgentServiceLifecycleManager.class);
            transportManager = injector.getInstance(AgentTransportManager.class);
            administrationService = injector.getInstance(AdministrationService.class);

            // Check for property configuration errors
            for (String error : configurablePropertyModule.getConfigurationErrors()) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn(error.replace("${MULE_AGENT_PLUGIN_LIB}", modulesPath).replace("${MULE_AGENT_DESCRIPTOR}", DESCRIPTOR_FILE));
                }
            }
        } catch (Exception e) {
            LOGGER.error("Mule Agent could not be started", e);
        }
    }

    /**
     * The hierarchy module is part of the injector's bindings but is filled only afterwards, from
     * the services and handlers the new injector creates, so it must be added to the list before
     * Guice.createInjector is called.
     */
    private void createInjector(List<Module> modules) {
        HierarchyModule hierarchyModule = new HierarchyModule();
        modules.add(hierarchyModule);

        injector = Guice.createInjector(new WireModule(modules));

        // Register every named bean of each kind with the hierarchy module
        forHierarchy(new TypeLiteral<Set<MuleAgentService>>() {
        }, hierarchyModule::trackService);
        forHierarchy(new TypeLiteral<Set<InternalMessageHandler>>() {
        }, hierarchyModule::trackInternalHandler);
        forHierarchy(new TypeLiteral<Set<ExternalMessageHandler>>() {
        }, hierarchyModule::trackExternalHandler);
    }

    private <T> void forHierarchy(TypeLiteral<Set<T>> typeLiteral, BiConsumer<String, T> consumer) {
        // A kind that no module binds (no jar brings an external handler, say) has nothing to track.
        Binding<Set<T>> bindings = injector.getExistingBinding(Key.get(typeLiteral));
        if (bindings == null) {
            return;
        }
        // Calling get() creates every member of the set; beans whose own class lacks @Named are
        // skipped, so the consumer receives only named pairs.
        bindings.getProvider().get().forEach(bean -> {
            String name = getBeanName(bean.getClass());

            if (name != null) {
                consumer.accept(name, bean);
            }
        });
    }

    private String getBeanName(Class<?> type) {
        Named named = type.getAnnotation(Named.class);
        return named != null ? named.value() : null;
    }

    @Inject
    public void setServiceRepository(ServiceRepository serviceRepository) {
        // A null repository, or a failed construction, is ignored and the field stays null. start()
        // then throws.
        if (serviceRepository != null && serviceLifecycleManager != null) {
            serviceLifecycleManager.inject(serviceRepository);
            this.serviceRepository = serviceRepository;
        }
    }

    /**
     * When the property is set, replaces the deployment service's private startupListeners list
     * with a CopyOnWriteArrayList holding the same listeners, so listeners added while the list is
     * being iterated do not disturb that iteration.
     */
    @Deprecated
    private void enhanceMuleDeploymentServiceStartupListeners() {
        boolean enhanceStartupListeners = Boolean.getBoolean(ENHANCE_MULE_DEPLOYMENT_SERVICE_STARTUP_LISTENERS);
        if (enhanceStartupListeners) {
            try {
                LOGGER.info("Enhancing mule deployment service startup listeners");
                if (deploymentService != null) {
                    // getDeclaredField looks only at the concrete class, not its superclasses; if
                    // the field is absent this is logged at info and nothing changes.
                    Field startupListeners = deploymentService.getClass().getDeclaredField("startupListeners");
                    startupListeners.setAccessible(true);
                    List listeners = (List) startupListeners.get(deploymentService);
                    List newListeners = listeners != null && !listeners.isEmpty() ? new CopyOnWriteArrayList(listeners) : new CopyOnWriteArrayList();
                    startupListeners.set(deploymentService, newListeners);
                }
            } catch (NoSuchFieldException e) {
                LOGGER.info("Mule deployment service startupListeners not found");
            } catch (IllegalAccessException e) {
                LOGGER.warn("Cannot update startupListeners for mule deployment service", e);
            }
        }
    }

    /**
     * Walks the folder recursively for files with a .jar extension and keeps those whose file URL
     * is not among the plugin class loader's URLs. For example, with lib/modules/a.jar already on
     * the loader and lib/modules/x/b.jar not, only b.jar is returned.
     */
    private List<URL> getExtraModulesPaths(String modulesPath) {
        if (modulesPath == null) {
            return Collections.emptyList();
        }
        File lib = new File(modulesPath);
        if (!lib.exists()) {
            LOGGER.info("The {} folder doesn't exists, skipping appending of jars.", modulesPath);
            return Collections.emptyList();
        }
        // The cast requires the plugin to be loaded by a URLClassLoader; otherwise the
        // ClassCastException reaches the constructor's catch block and is logged as a startup
        // failure.
        URLClassLoader classLoader = (URLClassLoader) this.getClass().getClassLoader();
        URL[] loadedJars = classLoader.getURLs();

        List<URL> extraJars = new ArrayList<>();
        Iterator<File> jars = FileUtils.iterateFiles(lib, new String[] {JAR_FILE}, true);
        while (jars.hasNext()) {
            File jar = jars.next();
            try {
                URL jarUrl = jar.toURI().toURL();
                if (!ArrayUtils.contains(loadedJars, jarUrl)) {
                    extraJars.add(jarUrl);
                }
            } catch (MalformedURLException e) {
                LOGGER.warn("There was an error reading the jar file {}", jar);
            }
        }

        if (LOGGER.isDebugEnabled()) {
            if (extraJars.isEmpty()) {
                LOGGER.debug("No extra modules were found.");
            } else if (LOGGER.isDebugEnabled()) {
                String paths = extraJars.stream()
                               .map(URL::getPath)
                               .collect(Collectors.joining("", "\t\n", ""));
                LOGGER.debug("The following extra modules were found and added to the classpath: {}", paths);
            }
        }

        return extraJars;
    }

    /**
     * Takes the directory of the plugin's own code source and appends lib/modules. For example,
     * /opt/mule/agent/agent.jar gives "/opt/mule/agent/" + "/lib/modules"; getFullPath keeps the
     * trailing separator, and a path with a doubled separator still resolves to the same
     * directory. A URISyntaxException yields null, which the constructor treats as having no extra
     * modules.
     */
    private String getModulesPath() {

        try {
            java.security.CodeSource codeSource = this.getClass().getProtectionDomain().getCodeSource();
            String modulesPath = FilenameUtils.getFullPath(codeSource.getLocation().toURI().getPath())
                                 + File.separator + LIB_FOLDER + File.separator + MODULES_FOLDER;
            LOGGER.debug("Mule Agent Plugin modules path: {}", modulesPath);
            return modulesPath;
        } catch (URISyntaxException e) {
            LOGGER.error("Couldn't calculate the modules path.", e);
            return null;
        }
    }

    /**
     * Does nothing unless both managers exist; transports are disposed before services.
     */
    public final void dispose() {
        if (transportManager != null && serviceLifecycleManager != null) {
            transportManager.dispose();
            serviceLifecycleManager.disposeServices();
        }
    }

    /**
     * Reports only a descriptor parse failure; other construction failures surface later in
     * start(), when the missing services are detected.
     */
    @Override
    public final void initialise() throws InitialisationException {
        if (malformedDescriptorException != null) {
            throw new InitialisationException(malformedDescriptorException, this);
        }
    }

    /**
     * Checks in order: license, then administration initialisation, then the repository and both
     * managers. Transports and services are first initialised and then started, transports ahead
     * of services at each stage. enableIncomingRequests is called only from the startup listener,
     * together with marking Mule as started, so the agent accepts incoming requests only after the
     * deployment service reports startup.
     */
    @Override
    public final void start() throws MuleException {
        if (licenseUtils.hasValidLicense()) {
            if (administrationService instanceof Initialisable) {
                ((Initialisable) administrationService).initialise();
            }
            if (serviceRepository != null) {
                if (transportManager != null && serviceLifecycleManager != null) {
                    transportManager.initialise();
                    serviceLifecycleManager.initialiseServices();
                    transportManager.start();
                    serviceLifecycleManager.startServices();

                    if (deploymentService != null) {
                        deploymentService.addStartupListener(() -> {
                            administrationService.setMuleStarted(true);
                            transportManager.enableIncomingRequests();
                        });
                    } else {
                        LOGGER.error("Deployment service was not injected into the Agent Plugin. Agent will not start.");
                        throw new StartException(null, null, null);
                    }
                } else {
                    LOGGER.error("Agent Plugin dependencies were not correctly injected. Agent will not start.");
                    throw new StartException(null, null, null);
                }
            } else {
                LOGGER.error("serviceRepository was not injected into the Agent Plugin. Agent will not start.");
                throw new StartException(null, null, null);
            }
        } else {
            LOGGER.error("License not valid. The agent will not start.");
            throw new StartException(I18nMessageFactory.createStaticMessage("License not valid. The agent will not start."), null, this);
        }
    }

    /**
     * Stops each manager on its own when present, transports first, so a partly built plugin can
     * still be stopped.
     */
    public final void stop() throws MuleException {
        if (transportManager != null) {
            transportManager.stop();
        }
        if (serviceLifecycleManager != null) {
            serviceLifecycleManager.stopServices();
        }
    }

    /**
     * Ignored when the lifecycle manager is missing; the service is forwarded to the lifecycle
     * manager and kept here for the startup listener that start() registers.
     */
    @Override
    public void setDeploymentService(DeploymentService deploymentService) {
        if (serviceLifecycleManager != null) {
            serviceLifecycleManager.inject(deploymentService);
            this.deploymentService = deploymentService;
        }
    }

    @Override
    public void setToolingService(ToolingService toolingService) {
        if (serviceLifecycleManager != null) {
            serviceLifecycleManager.inject(toolingService);
            this.toolingService = toolingService;
        }
    }

    /**
     * Passed on to the administration service only if it implements MuleInstanceManagerAware, but
     * kept in the field whenever the lifecycle manager exists.
     */
    @Override
    public void setMuleInstanceManager(MuleInstanceManager muleInstanceManager) {
        if (serviceLifecycleManager != null) {
            if (administrationService instanceof MuleInstanceManagerAware) {
                ((MuleInstanceManagerAware) administrationService).setMuleInstanceManager(muleInstanceManager);
            }
            this.muleInstanceManager = muleInstanceManager;
        }
    }

    /**
     * A null list is ignored, and so is any list when construction failed before the lifecycle
     * manager was created.
     */
    public void setCoreExtensions(List<MuleCoreExtension> coreExtensions) {
        if (serviceLifecycleManager != null && coreExtensions != null) {
            serviceLifecycleManager.inject(coreExtensions);
            this.coreExtensions = coreExtensions;
        }
    }

    public void setWorkingDirectory(File file) {}

    /**
     * Reads the system property on every call, so a change made at runtime is picked up by the
     * next check.
     */
    public boolean isDisabledOnEnvironment() {
        if (Boolean.parseBoolean(System.getProperty(AGENT_DISABLE_SYSTEM_PROPERTY))) {
            LOGGER.info(String.format("Mule Agent is disabled by %s property", AGENT_DISABLE_SYSTEM_PROPERTY));
            return true;
        }
        return false;
    }

    private void configureFileLogger(String serverId) {
        // Resolves a log4j context for this class loader from the Mule conf folder's log4j2.xml.
        // If that configuration already defines an appender named mule-agent-appender, it is left
        // alone and nothing is added.
        String logsFolder = MuleContainerBootstrapUtils.getMuleHome() + File.separator + MULE_LOGS_FOLDER;
        File configurationFile = new File(MuleContainerBootstrapUtils.getMuleConfDir() + File.separator + MULE_LOG4J2_CONFIGURATION_FILE);
        final LoggerContext appenderContext =
                (LoggerContext) LogManager.getContext(this.getClass().getClassLoader(), false, null, configurationFile.toURI());

        if (appenderContext.getConfiguration().getAppenders().containsKey(MULE_AGENT_APPENDER)) {
            LOGGER.info("Found '" + MULE_AGENT_APPENDER + "' on the log4j2 configuration. Appender: {}",
                        appenderContext.getConfiguration().<Appender>getAppender(MULE_AGENT_APPENDER));
            return;
        }

        // Each line carries level, timestamp, [thread], the server ID, logger name and message;
        // with no keystore the server-ID slot reads N/A.
        PatternLayout layout = PatternLayout.newBuilder()
                .withPattern("%-5p %d{yyyy-MM-dd HH:mm:ss,SSSZ} [%t] " + serverId + " %c: %m%n")
                .withCharset(Charset.forName("UTF-8"))
                .withAlwaysWriteExceptions(true)
                .withNoConsoleNoAnsi(false)
                .build();

        // The file rolls when either the daily time trigger or the size trigger fires; the size is
        // 1048576 bytes, that is 1 MiB, and the %i counter separates several rolls that fall in
        // the same date period.
        String dayTrigger = "1";
        String sizeTrigger = "1048576";
        String pattern = logsFolder + File.separator + "mule_agent.log" + ".%d{yyyy-dd-MM}-%i";

        TimeBasedTriggeringPolicy timeBasedTriggeringPolicy = TimeBasedTriggeringPolicy.createPolicy(dayTrigger, "true");
        SizeBasedTriggeringPolicy sizeBasedTriggeringPolicy = SizeBasedTriggeringPolicy.createPolicy(sizeTrigger);
        CompositeTriggeringPolicy policy =  CompositeTriggeringPolicy.createPolicy(new TriggeringPolicy[] {timeBasedTriggeringPolicy, sizeBasedTriggeringPolicy});
        // No rollover strategy is passed, so log4j applies its default; the appender writes to
        // logs/mule_agent.log under the Mule home.
        Appender appender = RollingRandomAccessFileAppender.createAppender(logsFolder + File.separator + MULE_AGENT_DEFAULT_LOG_FILE,
                                                                pattern, "true", "mule-agent-appender", "1", "262144", policy,
                                                                null,
                                                                layout, null, "false", null, null, appenderContext.getConfiguration());
        // The appender is started before it is attached, and updateLoggers makes existing loggers
        // under this package's logger pick it up.
        appender.start();
        appenderContext.getLogger(getClass().getPackage().getName()).addAppender(appender);
        appenderContext.updateLoggers();
    }

    /**
     * Loads the YAML descriptor and decrypts its keystore password. Any failure is logged and null
     * is returned, and getServerIdFromCertificate turns that into "N/A".
     */
    private char[] getKeystorePassword(String descriptorFilePath) {
        char[] password = null;
        try {
            MuleAgentDescriptorWrapper descriptorWrapper =
                    MuleAgentDescriptorWrapper.newInstance(YamlBuilder.newInstance().buildYamlWrapper()).load(descriptorFilePath);
            password = encryptorService.decrypt(descriptorWrapper.getKeystorePassword()).toCharArray();
        } catch (Exception e) {
            LOGGER.warn("There was an error while decrypting the keystore password. Error: " + e.getMessage());
        }
        return password;
    }

    /**
     * The server ID is the first CN of the subject of the certificate stored under the alias
     * "agent", for example "srv-01" from "CN=srv-01,O=Org". A missing password, a load or
     * certificate error, a missing CN or an empty CN all give "N/A".
     */
    String getServerIdFromCertificate(String keystoreFilePath, String descriptorFilePath) {
        try {

            char[] keystorePassword = getKeystorePassword(descriptorFilePath);

            // The keystore type depends on the FIPS settings, so the same file path is read with
            // the matching keystore type.
            String keystoreType = FipsUtils.getKeystoreType();
            File file = new File(keystoreFilePath);
            FileInputStream is = new FileInputStream(file);
            KeyStore keystore = KeyStore.getInstance(keystoreType);

            if (keystorePassword == null) {
                LOGGER.warn("There was an error reading the Server ID.");
                return "N/A";
            }

            try {
                // A load failure is logged here as an error, rethrown, caught by the outer handler
                // as an IOException, NoSuchAlgorithmException or CertificateException, and then
                // reported as a warning before returning "N/A".
                keystore.load(is, keystorePassword);
            } catch (Exception e) {
                LOGGER.error("Error reading keystore", e);
                throw e;
            }

            Certificate certificate = keystore.getCertificate(KEYSTORE_ALIAS);
            X509Certificate x509cert = (X509Certificate) certificate;

            X500Name x500name = new JcaX509CertificateHolder(x509cert).getSubject();
            // getRDNs returns every RDN of CN type in the subject; only the first is used, and
            // only the first attribute of that RDN.
            RDN[] rdns = x500name.getRDNs(BCStyle.CN);
            if (rdns.length == 0) {
                LOGGER.warn("There was an error reading the Server ID. No CN present.");
                return "N/A";
            }
            RDN cn = rdns[0];
            String serverId = IETFUtils.valueToString(cn.getFirst().getValue());
            return serverId.equals("") ? "N/A" : serverId;
        } catch (CertificateException | KeyStoreException | NoSuchAlgorithmException | IOException e) {
            LOGGER.warn("There was an error reading the Server ID. Reason: {}", ExceptionUtils.getRootCauseMessage(e));
            LOGGER.debug(e);
            return "N/A";
        }
    }

}
