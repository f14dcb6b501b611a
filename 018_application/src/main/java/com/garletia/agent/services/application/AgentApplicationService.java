/*
 * Manages Mule applications on behalf of the agent: deploying, redeploying and undeploying
 * artifacts, starting and stopping applications and flows, and reporting their state. Deployment
 * operations share the runtime deployment service's reentrant lock, taken with a short timeout so
 * that a concurrent request fails instead of waiting. Received artifacts are copied into a private
 * temporary folder, validated, combined with parsed configuration properties and handed to the
 * runtime. The folder is removed afterwards. Runtime callbacks reach the nested listeners, which
 * turn them into notifications for the injected handler lists and keep the last-started dates. On
 * each start, the listeners also apply descriptor configuration and the configured flow states.
 */
package com.garletia.agent.services.application;

import com.google.gson.JsonSyntaxException;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.ConfigurationLevel;
import com.garletia.agent.configuration.Type;
import com.garletia.agent.domain.deployment.Application;
import com.garletia.agent.domain.deployment.ApplicationMuleDeploymentNotification;
import com.garletia.agent.domain.deployment.ArtifactState;
import com.garletia.agent.domain.deployment.DeploymentStatus;
import com.garletia.agent.domain.flows.Flow;
import com.garletia.agent.domain.flows.FlowStatus;
import com.garletia.agent.domain.flows.FlowStatusNotification;
import com.garletia.agent.exception.AgentApplicationConfigurationException;
import com.garletia.agent.exception.AgentDeploymentException;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.exception.ApplicationValidationException;
import com.garletia.agent.exception.ComponentOperationException;
import com.garletia.agent.exception.ConcurrentDeploymentException;
import com.garletia.agent.exception.InvalidConfigurationException;
import com.garletia.agent.exception.InvalidFieldException;
import com.garletia.agent.exception.NoSuchApplicationException;
import com.garletia.agent.exception.NoSuchComponentException;
import com.garletia.agent.exception.RuntimeAgentDeploymentException;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.ApplicationService;
import com.garletia.agent.services.ApplicationValidatorService;
import com.garletia.agent.services.ConfigurableAgentService;
import com.garletia.agent.services.DateService;
import com.garletia.agent.services.RuntimeVersionService;
import com.garletia.agent.services.application.listeners.ContextNotificationHandler;
import com.garletia.agent.services.application.properties.AgentApplicationPropertiesService;
import com.garletia.agent.services.scheduling.AgentSchedulingService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.notification.FlowConstructNotification;
import org.mule.runtime.api.notification.FlowConstructNotificationListener;
import org.mule.runtime.api.notification.NotificationListenerRegistry;
import org.mule.runtime.core.api.context.notification.MuleContextNotification;
import org.mule.runtime.core.api.event.EventContextService;
import org.mule.runtime.core.api.lifecycle.LifecycleState;
import org.mule.runtime.deployment.model.api.DeployableArtifact;
import org.mule.runtime.deployment.model.api.DeploymentException;
import org.mule.runtime.deployment.model.api.application.ApplicationStatus;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;
import org.mule.runtime.module.reboot.api.MuleContainerBootstrapUtils;

/**
 * Registered as a named singleton, so every caller shares the one listener instance, the
 * last-started map and the configured application list.
 */
@Named("mule.agent.application.service")
@Singleton
public class AgentApplicationService extends ConfigurableAgentService implements ApplicationService,
        DeploymentServiceAware {

    /**
     * Messages often log the root cause at error level and the full exception at debug level, so
     * the stack trace appears only when debug logging is on.
     */
    private static final Logger LOGGER = LogManager.getLogger(AgentApplicationService.class);
    /**
     * Suffix given to each received artifact when it is written to the temporary folder, so an
     * application called orders is stored as orders.jar.
     */
    private static final String ARTIFACT_EXTENSION = ".jar";

    /**
     * Per-application settings that can change at runtime and default to an empty array. They are
     * read in doStart, in enforceFlowStateManagedInApplicationDescriptor and in getAssetId to find
     * the flow states and asset id for an application name.
     */
    @Configurable(type = Type.DYNAMIC, value = "[]", level = ConfigurationLevel.APPLICATION)
    private ApplicationConfiguration[] applicationConfigurations;
    /**
     * Injected by the runtime through setDeploymentService; it must be set before doStart, because
     * every operation here reads its lock or queries it.
     */
    private DeploymentService deploymentService;
    /**
     * One shared listener instance, so that doStop removes exactly the object that doStart
     * registered.
     */
    private AgentApplicationDeploymentListener deploymentApplicationListener =
            new AgentApplicationDeploymentListener();
    /**
     * Maps an application name to the time it last reached the initialised or started callback.
     * The entry is removed when the application stops or begins undeployment, so a lookup returns
     * null for an application that is not running.
     */
    private Map<String, Date> applicationsLastDateStarted = new ConcurrentHashMap<>();

    /**
     * Receive every deployment-state notification built in this class, including the failure
     * notices sent before an exception is rethrown.
     */
    @Inject
    List<InternalMessageHandler<ApplicationMuleDeploymentNotification>> applicationDeploymentHandlers;
    @Inject
    List<InternalMessageHandler<FlowStatusNotification>> flowStatusHandlers;
    /**
     * Receive the converted list each time listApplications is called.
     */
    @Inject
    List<InternalMessageHandler<List<Application>>> applicationListHandlers;
    /**
     * Passed to the context notification handler that is registered for each application when its
     * artifact is initialised.
     */
    @Inject
    List<InternalMessageHandler<MuleContextNotification>> muleContextNotificationHandlers;

    @Inject
    protected AdministrationService administrationService;
    @Inject
    protected AgentApplicationPropertiesService agentApplicationPropertiesService;
    @Inject
    protected AgentSchedulingService agentSchedulingService;
    @Inject
    private DateService dateService;
    @Inject
    private RuntimeVersionService runtimeVersionService;

    /**
     * Validates each artifact and its supplied properties before any configuration is applied or
     * the runtime is asked to deploy.
     */
    @Inject
    protected ApplicationValidatorService applicationValidatorService;

    @Override
    public void setDeploymentService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }

    @Override
    public DeploymentListener getDeploymentApplicationListener() {
        return deploymentApplicationListener;
    }

    @Override
    public void doStart() throws MuleException {
        deploymentService.addDeploymentListener(deploymentApplicationListener);
        for (ApplicationConfiguration applicationConfiguration : applicationConfigurations) {
            org.mule.runtime.deployment.model.api.application.Application application = deploymentService.findApplication(applicationConfiguration.getApplicationName());
            if (application != null && application.getStatus() == ApplicationStatus.STARTED) {
                applyFlowConfigurations(applicationConfiguration.getApplicationName(),
                                        applicationConfiguration.getFlowConfigurations());
            }
        }
    }

    @Override
    public void doStop() throws MuleException {
        deploymentService.removeDeploymentListener(deploymentApplicationListener);
    }

    /**
     * Only the deployment and application-list handlers are returned; the flow-status and context
     * handlers are not part of this list.
     */
    @Override
    public List<InternalMessageHandler> getInternalHandlers() {
        List<InternalMessageHandler> handlerList = new ArrayList<>(applicationDeploymentHandlers);
        handlerList.addAll(applicationListHandlers);
        return handlerList;
    }

    @Override
    public void deploy(String appName, String url, Map<String, Map> configuration)
            throws AgentDeploymentException, IllegalArgumentException, NoSuchComponentException, InvalidConfigurationException, ApplicationValidationException {
        LOGGER.info("Deploying the {} application from URL {}", appName, url);
        // Every deployment operation takes the runtime's own lock, so agent requests and runtime
        // deployments do not interleave.
        ReentrantLock lock = deploymentService.getLock();
        // Stays null until the folder is created, so the finally block can tell whether there is
        // anything to delete.
        URI tempDirPath = null;
        try {
            // If locking fails, the ConcurrentDeploymentException skips every catch below. The
            // finally block is still safe because the unlock checks ownership and the folder path
            // is still null.
            lockDeploymentService(lock);
            // Parsed before any folder is created, so a malformed URL fails without touching the
            // disk.
            URL fileUrl = new URL(url);

            tempDirPath = createTempDir();

            // Validates the name before writing: a name that escapes the temporary folder throws
            // ApplicationValidationException and is reported as a failed deployment.
            File file = artifactFile(tempDirPath, appName);
            // The output stream is opened outside the try-with-resources and closed quietly in the
            // finally below, while the input stream is closed by the try-with-resources.
            BufferedOutputStream outStream = new BufferedOutputStream(FileUtils.openOutputStream(file));
            try (InputStream inStream = fileUrl.openStream()) {
                IOUtils.copyLarge(inStream, outStream);
            }
            finally {
                IOUtils.closeQuietly(outStream);
            }

            // Validation, configuration parsing and the runtime deploy all happen while the lock
            // is still held, and the temporary folder is removed only after this call returns.
            deployAppAction(appName, configuration, file.toURI());
        } catch (MalformedURLException e) {
            LOGGER.error("The URL {} for the application {} is malformed. Error: {}", url, appName, ExceptionUtils.getRootCauseMessage(e));
            LOGGER.debug(e);
            sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                    new Application(appName, ArtifactState.DESTROYED),
                    DeploymentStatus.UNDEPLOYED,
                    "The URL is incorrect"));

            throw new IllegalArgumentException(String.format("The URL %s for the application %s is malformed. Error: %s}", url, appName, ExceptionUtils.getRootCauseMessage(e)));
        } catch (IOException e) {

            LOGGER.error("There the application {} doesn't exist at {}. Error: {}", appName, url, ExceptionUtils.getRootCauseMessage(e));
            LOGGER.debug(e);
            sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                    new Application(appName, ArtifactState.DESTROYED),
                    DeploymentStatus.UNDEPLOYED,
                    "The File does not exist"));

            throw new IllegalArgumentException(String.format("There the application %s doesn't exist at %s. Error: %s", appName, url, ExceptionUtils.getRootCauseMessage(e)));
        } catch (DeploymentException e) {
            throw new ConcurrentDeploymentException(String.format("Exception: %s. Cause: %s", e.getMessage(), e.getCause().getMessage()));
        } catch (MuleRuntimeException e) {
            LOGGER.error("There was an error on the Mule Runtime while deploying the application {}. Error: {}", appName, e.getMessage());
            throw new IllegalArgumentException(String.format("There was an error on the Mule Runtime while deploying the application %s. Error: %s. %s", appName, e.getMessage(), ExceptionUtils.getRootCauseMessage(e)));
        } catch (ApplicationValidationException e) {
            sendApplicationDeploymentNotification(newDeploymentFailedNotification(appName, e));
            throw e;
        } finally {
            unlockDeploymentService(lock);
            removeTempDirIfExists(tempDirPath);
        }
    }

    /**
     * Same flow as the URL variant, but the caller's stream is copied straight to the file. The
     * caller still owns the stream and must close it.
     */
    @Override
    public void deploy(String appName, InputStream application, Map<String, Map> configuration)
            throws AgentDeploymentException, IllegalArgumentException, NoSuchComponentException,
            InvalidConfigurationException, ApplicationValidationException {
        LOGGER.info("Deploying the {} application from jar file.", appName);
        ReentrantLock lock = deploymentService.getLock();
        URI tempDirPath = null;
        try {
            lockDeploymentService(lock);

            tempDirPath = createTempDir();

            File file = artifactFile(tempDirPath, appName);
            FileUtils.copyInputStreamToFile(application, file);

            deployAppAction(appName, configuration, file.toURI());
        } catch (IOException e) {

            LOGGER.error("The file for the application {} is corrupt. Error: {}", appName, ExceptionUtils.getRootCauseMessage(e));
            LOGGER.debug(e);
            sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                    new Application(appName, ArtifactState.DESTROYED),
                    DeploymentStatus.UNDEPLOYED,
                    "The File is corrupt"));

            throw new IllegalArgumentException(String.format("The file for the application %s is corrupt. Error: %s", appName, ExceptionUtils.getRootCauseMessage(e)));

        } catch (MuleRuntimeException e) {
            LOGGER.error("There was an error on the Mule Runtime while deploying the application {}. Error: {}", appName, ExceptionUtils.getRootCauseMessage(e));
            LOGGER.debug(e);
            throw new IllegalArgumentException(String.format("There was an error on the Mule Runtime while deploying the application %s. Error: %s. %s", appName, e.getMessage(), ExceptionUtils.getRootCauseMessage(e)));
        } catch (ApplicationValidationException e) {
            sendApplicationDeploymentNotification(newDeploymentFailedNotification(appName, e));
            throw e;
        } finally {
            unlockDeploymentService(lock);
            removeTempDirIfExists(tempDirPath);
        }
    }

    @Override
    public void undeploy(String appName) throws ConcurrentDeploymentException, IllegalArgumentException,
            IllegalAccessException {
        LOGGER.info("Undeploying the {} application.", appName);
        ReentrantLock lock = deploymentService.getLock();
        try {
            lockDeploymentService(lock);
            org.mule.runtime.deployment.model.api.application.Application application = deploymentService.findApplication(appName);
            // The runtime undeploys only an application it knows about whose status is neither
            // DEPLOYMENT_FAILED nor CREATED. For example, an application in DEPLOYMENT_FAILED
            // falls through to the folder branch.
            if (application != null && !ApplicationStatus.DEPLOYMENT_FAILED.equals(application.getStatus())
                    && !ApplicationStatus.CREATED.equals(application.getStatus())) {
                deploymentService.undeploy(appName);
            } else {
                // The name is resolved and checked before deletion, so a name such as ../conf
                // throws IllegalArgumentException instead of deleting a folder outside the apps
                // directory.
                File appFolder = resolveInside(MuleContainerBootstrapUtils.getMuleAppsDir(), appName);
                if (!appFolder.exists()) {
                    sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                            new Application(appName, ArtifactState.DESTROYED),
                            DeploymentStatus.UNDEPLOYED,
                            "Nothing to undeploy"));

                    throw new IllegalArgumentException("Application does not exist:" + appName);
                }
                // Delete errors are only logged inside forceUndeploy, so the UNDEPLOYED
                // notification below is sent even if the folder could not be fully removed.
                forceUndeploy(appName, appFolder);
                sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                        new Application(appName, ArtifactState.DESTROYED),
                        DeploymentStatus.UNDEPLOYED,
                        "Nothing to undeploy"));
            }
            administrationService.removeApplicationConfiguration(appName);
        } finally {
            unlockDeploymentService(lock);
        }
    }

    @Override
    public void redeploy(String appName, Map<String, Map> configuration) throws AgentDeploymentException,
            IllegalArgumentException {
        LOGGER.info("Redeploying the {} application.", appName);
        ReentrantLock lock = deploymentService.getLock();
        try {
            lockDeploymentService(lock);
            if (deploymentService.findApplication(appName) == null) {
                sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                        new Application(appName, ArtifactState.DESTROYED),
                        DeploymentStatus.UNDEPLOYED,
                        "Nothing to redeploy"));

                throw new IllegalArgumentException("Application does not exist:" + appName);
            }

            // With a null configuration this returns an empty Properties without consulting the
            // properties service. The plain redeploy below is then used on runtimes without
            // property support.
            Properties properties = parseConfigurations(configuration, appName);

            if(runtimeVersionService.supportsApplicationDeploymentProperties()) {
                deploymentService.redeploy(appName, properties);
            } else {
                // On an older runtime any non-empty property set fails before the runtime is asked
                // to do anything, and the exception message lists the property keys.
                if(!properties.isEmpty()) {
                    throw new AgentDeploymentException(String.format("Trying to redeploy an application %s with properties (%s) to an unsupported runtime version v%s.",
                                                                     appName, properties.keySet(), runtimeVersionService.getRuntimeVersion()));
                }
                deploymentService.redeploy(appName);
            }
        } finally {
            unlockDeploymentService(lock);
        }
    }

    @Override
    public void redeploy(String appName, String url, Map<String, Map> configuration)
            throws AgentDeploymentException, ApplicationValidationException {
        LOGGER.info("Redeploying the {} application from URL {}", appName, url);
        ReentrantLock lock = deploymentService.getLock();
        // Kept outside the try so the generic catch can unregister a listener that was added
        // before a failure.
        RedeploymentDeploymentListener redeploymentListener = null;
        URI tempDirPath = null;
        try {
            lockDeploymentService(lock);
            if (deploymentService.findApplication(appName) == null) {
                sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                        new Application(appName, ArtifactState.DESTROYED),
                        DeploymentStatus.UNDEPLOYED,
                        "The application does not exist"));

                throw new IllegalArgumentException("Application does not exist:" + appName);
            }

            URL fileUrl = new URL(url);

            tempDirPath = createTempDir();

            File file = new File(new File(tempDirPath), appName + ARTIFACT_EXTENSION);
            BufferedOutputStream outStream = new BufferedOutputStream(FileUtils.openOutputStream(file));
            try (InputStream inStream = fileUrl.openStream()) {
                IOUtils.copyLarge(inStream, outStream);
            }
            finally {
                IOUtils.closeQuietly(outStream);
            }
             if(runtimeVersionService.supportsApplicationRedeployment()){
                 redeployAppAction(appName, configuration, file.toURI());
             } else {
                 // The listener holds the lock, the application name, the file URI and the
                 // configuration so it can finish the deployment from within the undeployment
                 // callback.
                 redeploymentListener = new RedeploymentDeploymentListener(lock, appName, file.toURI(), configuration);
                 deploymentService.addDeploymentListener(redeploymentListener);
                 deploymentService.undeploy(appName);
             }

        }  catch (ApplicationValidationException e) {
            sendApplicationDeploymentNotification(newDeploymentFailedNotification(appName, e));
            throw e;
        } catch (IOException e) {
            LOGGER.error("The application {} doesn't exist at {}. Error: {}", appName, url, ExceptionUtils.getRootCauseMessage(e));
            LOGGER.debug(e);
            sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                    new Application(appName, ArtifactState.DESTROYED),
                    DeploymentStatus.UNDEPLOYED,
                    "The file does not exist"));
            throw new AgentDeploymentException(String.format("The application %s doesn't exist at %s. Error: %s", appName, url, ExceptionUtils.getRootCauseMessage(e)));
        } catch (Exception e) {
            LOGGER.error("There was an error on the Mule Runtime while redeploying the application {} from URL. Error: {}", appName, e.getMessage());
            if( redeploymentListener != null ){
                deploymentService.removeDeploymentListener(redeploymentListener);
            }
            // Rethrowing the caught Exception compiles because Java rethrows it precisely: only
            // the checked types that the try block can still throw remain possible here.
            throw e;
        }
        finally {
            unlockDeploymentService(lock);
            removeTempDirIfExists(tempDirPath);
        }
    }

    @Override
    public void redeploy(String appName, InputStream application, Map<String, Map> configuration)
            throws AgentDeploymentException, ApplicationValidationException {
        LOGGER.info("Redeploying the {} application from jar file.", appName);
        ReentrantLock lock = deploymentService.getLock();
        RedeploymentDeploymentListener redeploymentListener = null;
        URI tempDirPath = null;
        try {
            lockDeploymentService(lock);
            if (deploymentService.findApplication(appName) == null) {
                sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                        new Application(appName, ArtifactState.DESTROYED),
                        DeploymentStatus.UNDEPLOYED,
                        "The application does not exist"));

                throw new IllegalArgumentException("Application does not exist:" + appName);
            }

            tempDirPath = createTempDir();

            // This path builds the file name directly instead of calling artifactFile, so the name
            // does not go through resolveInside here.
            File file = new File(new File(tempDirPath), appName + ARTIFACT_EXTENSION);
            FileUtils.copyInputStreamToFile(application, file);

             if(runtimeVersionService.supportsApplicationRedeployment()){
                 redeployAppAction(appName, configuration, file.toURI());
             }  else {
                 redeploymentListener = new RedeploymentDeploymentListener(lock, appName, file.toURI(), configuration);
                 deploymentService.addDeploymentListener(redeploymentListener);
                 deploymentService.undeploy(appName);
             }
        }   catch (ApplicationValidationException e) {
            sendApplicationDeploymentNotification(newDeploymentFailedNotification(appName, e));
            throw e;
        } catch (IOException e) {
            LOGGER.error("The file for the application {} is corrupt. Error: {}", appName, ExceptionUtils.getRootCauseMessage(e));
            LOGGER.debug(e);
            sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                    new Application(appName, ArtifactState.DESTROYED),
                    DeploymentStatus.UNDEPLOYED,
                    "The file does not exist"));
            throw new AgentDeploymentException(String.format("The file for the application %s is corrupt. Error: %s", appName, ExceptionUtils.getRootCauseMessage(e)));

        } catch (Exception e) {
            LOGGER.error("There was an error on the Mule Runtime while redeploying the application {} from jar. Error: {}", appName, e.getMessage());
            if( redeploymentListener != null ){
                deploymentService.removeDeploymentListener(redeploymentListener);
            }
            throw e;
        }
        finally {
            unlockDeploymentService(lock);
            removeTempDirIfExists(tempDirPath);
        }
    }

    @Override
    public List<Application> listApplications() {
        List<Application> applications = convertApplications(deploymentService.getApplications());
        sendApplicationListNotification(applications);
        return applications;
    }

    @Override
    public List<Application> listApplications(String domain) {
        List<Application> applications =
                convertApplications(deploymentService.findDomainApplications(domain));
        sendApplicationListNotification(applications);
        return applications;
    }

    @Override
    public com.garletia.agent.domain.deployment.Application getApplication(String name) {
        org.mule.runtime.deployment.model.api.application.Application muleApplication = deploymentService.findApplication(name);
        // The folder is looked up only by name here; the check is used solely to decide
        // visibility, not to read or delete anything.
        File appFolder = new File(MuleContainerBootstrapUtils.getMuleAppsDir(), name);
        if ((muleApplication != null) && (!(muleApplication.getStatus() == ApplicationStatus.CREATED) || appFolder.exists())) {
            return new com.garletia.agent.domain.deployment.Application(
                    muleApplication.getArtifactName(),
                    getApplicationDomain(muleApplication),
                    ArtifactState.valueOf(muleApplication.getStatus().toString()),
                    getFlows(muleApplication.getArtifactName()),
                    applicationsLastDateStarted.get(muleApplication.getArtifactName()));
        }
        return null;
    }

    /**
     * Returns the artifact name of the application's domain. Anything that is not a
     * DeployableArtifact becomes an unchecked configuration exception naming the application.
     */
    private String getApplicationDomain(org.mule.runtime.deployment.model.api.application.Application muleApplication) {
        if (muleApplication instanceof DeployableArtifact) {
            return muleApplication.getDomain().getArtifactName();
        }
        throw new AgentApplicationConfigurationException("There was an error while getting the domain of application " + muleApplication.getArtifactName());
    }

    @Override
    public com.garletia.agent.domain.deployment.Application getApplicationSynchronized(String name) throws ConcurrentDeploymentException {
        ReentrantLock lock = deploymentService.getLock();
        try {
            lockDeploymentService(lock);
            return getApplication(name);
        } finally {
            unlockDeploymentService(lock);
        }
    }

    @Override
    public void stop(String appName) throws ConcurrentDeploymentException, IllegalArgumentException, IllegalStateException {
        LOGGER.info("Stopping the application {}.", appName);
        // STOPPED is passed as the forbidden current status, so stopping an application that is
        // already stopped throws IllegalStateException.
        changeApplicationStatus(appName, ApplicationStatus.STOPPED, DeployableArtifact::stop);
    }

    @Override
    public void start(String appName) throws ConcurrentDeploymentException, IllegalArgumentException, IllegalStateException {
        LOGGER.info("Starting the application {}.", appName);
        // Likewise, starting an application that is already STARTED throws IllegalStateException.
        changeApplicationStatus(appName, ApplicationStatus.STARTED, DeployableArtifact::start);
    }

    @Override
    public List<com.garletia.agent.domain.flows.Flow> getFlows(String applicationName) throws IllegalArgumentException {
        List<com.garletia.agent.domain.flows.Flow> flows = new ArrayList<>();
        Collection<org.mule.runtime.core.api.construct.Flow> muleFlows = getMuleFlows(applicationName);
        for (org.mule.runtime.core.api.construct.Flow muleFlow : muleFlows) {
            com.garletia.agent.domain.flows.Flow flow = new com.garletia.agent.domain.flows.Flow();
            flow.setName(muleFlow.getName());
            flow.setStatus(extractFlowStatus(muleFlow));
            flow.setDefaultStatus(com.garletia.agent.domain.flows.FlowStatus.valueOf(muleFlow.getInitialState().toUpperCase()));
            flows.add(flow);
        }
        return flows;
    }

    @Override
    public void stopFlow(String applicationName, String flowName) throws IllegalArgumentException, AgentApplicationConfigurationException {
        // Saved before anything else so the finally block always restores the caller's class
        // loader, even when the lookup throws.
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            org.mule.runtime.core.api.construct.Flow muleFlow = getMuleFlow(applicationName, flowName).orElseThrow(() -> new IllegalArgumentException("Application " + applicationName + " or flow " + flowName + " does not exist."));
            if (!muleFlow.getLifecycleState().isStopped()) {
                // The flow is stopped under its application's execution class loader; the loader
                // is swapped only when a stop is actually needed.
                Thread.currentThread().setContextClassLoader(muleFlow.getMuleContext().getExecutionClassLoader());
                muleFlow.stop();
            }
        } catch (MuleException e) {
            LOGGER.error("There was an error on the Mule Runtime while stopping the flow {} of the application {}. Error: {}", flowName, applicationName, ExceptionUtils.getRootCauseMessage(e));
            LOGGER.debug(e);
            throw new AgentApplicationConfigurationException("There was an error on the Mule Runtime while stopping the flow " + flowName + "of application " + applicationName + ": " + ExceptionUtils.getRootCauseMessage(e));
        } finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }

    @Override
    public void startFlow(String applicationName, String flowName) throws IllegalArgumentException, AgentApplicationConfigurationException {
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            org.mule.runtime.core.api.construct.Flow muleFlow = getMuleFlow(applicationName, flowName).orElseThrow(() -> new IllegalArgumentException("Application " + applicationName + " or flow " + flowName + " does not exist."));
            if (!muleFlow.getLifecycleState().isStarted()) {
                Thread.currentThread().setContextClassLoader(muleFlow.getMuleContext().getExecutionClassLoader());
                muleFlow.start();
                agentSchedulingService.applySchedulerConfigurationsManagedInApplicationDescriptor(applicationName, flowName);
            }
        } catch (MuleException e) {
            LOGGER.error("There was an error on the Mule Runtime while starting the flow {} of the application {}. Error: {}", flowName, applicationName, ExceptionUtils.getRootCauseMessage(e));
            LOGGER.debug(e);
            throw new AgentApplicationConfigurationException("There was an error on the Mule Runtime while starting the flow " + flowName + "of application " + applicationName + ": " + e.getMessage());
        } finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }

    @Override
    public List<EventContextService.FlowStackEntry> getCurrentlyActiveFlowStacks(String applicationName) throws NoSuchApplicationException {

        org.mule.runtime.deployment.model.api.application.Application application = deploymentService.findApplication(applicationName);

        if(application == null) {
            throw new NoSuchApplicationException("Application does not exist:" + applicationName);
        }

        // A missing registry entry is reported as IllegalArgumentException, unlike a missing
        // application, which uses NoSuchApplicationException.
        EventContextService eventContextService = (EventContextService) application.getRegistry()
                .lookupByName("_muleEventContextService").orElseThrow(() ->  new IllegalArgumentException(String.format("Could not get EventContextService for application %s.", applicationName)));
        return eventContextService.getCurrentlyActiveFlowStacks();
    }

    /**
     * Empty when the application is unknown or its registry has no object under the flow's name. A
     * registry object of another type under that name causes a ClassCastException when the result
     * is used as a Flow.
     */
    private Optional<org.mule.runtime.core.api.construct.Flow> getMuleFlow(String applicationName, String flowName) {
        return Optional.ofNullable(deploymentService.findApplication(applicationName))
                .map(DeployableArtifact::getRegistry)
                .flatMap(registry -> registry.lookupByName(flowName));
    }

    /**
     * Falls back to a fresh empty list when the application is unknown, so callers can iterate
     * without a null check.
     */
    private Collection<org.mule.runtime.core.api.construct.Flow> getMuleFlows(String applicationName) {
        return Optional.ofNullable(deploymentService.findApplication(applicationName))
                .map(DeployableArtifact::getRegistry)
                .map(registry -> registry.lookupAllByType(org.mule.runtime.core.api.construct.Flow.class))
                .orElse(new LinkedList<>());
    }

    /**
     * Only a started lifecycle state maps to STARTED; every other state, including initialised or
     * disposed, is reported as STOPPED.
     */
    private FlowStatus extractFlowStatus(org.mule.runtime.core.api.construct.Flow muleFlow) {
        LifecycleState lifecycleState = muleFlow.getLifecycleState();
        if (lifecycleState.isStarted()) {
            return FlowStatus.STARTED;
        }
        return FlowStatus.STOPPED;
    }

    private List<com.garletia.agent.domain.deployment.Application> convertApplications(
            Collection<org.mule.runtime.deployment.model.api.application.Application> muleApplications) {
        List<com.garletia.agent.domain.deployment.Application> applications =
                new LinkedList<com.garletia.agent.domain.deployment.Application>();

        for (org.mule.runtime.deployment.model.api.application.Application muleApplication : muleApplications) {
            applications.add(new com.garletia.agent.domain.deployment.Application(
                    muleApplication.getArtifactName(),
                    getApplicationDomain(muleApplication),
                    ArtifactState.valueOf(muleApplication.getStatus().toString()),
                    getFlows(muleApplication.getArtifactName()),
                    applicationsLastDateStarted.get(muleApplication.getArtifactName())));
        }
        return applications;
    }

    /**
     * Handlers are called one after another on the calling thread; an exception from one stops
     * delivery to the rest.
     */
    private void sendApplicationDeploymentNotification(ApplicationMuleDeploymentNotification message) {
        for (InternalMessageHandler<ApplicationMuleDeploymentNotification> handler :
                applicationDeploymentHandlers) {
            handler.handle(message);
        }
    }

    private void sendFlowStatusNotification(FlowStatusNotification message) {
        for (InternalMessageHandler<FlowStatusNotification> handler : flowStatusHandlers) {
            handler.handle(message);
        }
    }

    private void sendApplicationListNotification(List<com.garletia.agent.domain.deployment.Application> message) {
        for (InternalMessageHandler<List<com.garletia.agent.domain.deployment.Application>> handler :
                applicationListHandlers) {
            handler.handle(message);
        }
    }

    /**
     * Resolves name under baseDir and rejects any result outside it or equal to it. With base
     * /opt/mule/apps, the name orders gives /opt/mule/apps/orders. The name ../conf normalises to
     * /opt/mule/conf and fails the startsWith check, and . normalises to the base itself and fails
     * the equals check.
     */
    private static File resolveInside(File baseDir, String name) {
        Path base = baseDir.toPath().toAbsolutePath().normalize();
        Path child = base.resolve(name).normalize();
        if (!child.startsWith(base) || child.equals(base)) {
            throw new IllegalArgumentException("Invalid application name: " + name);
        }
        return child.toFile();
    }

    // A name that would leave the temporary folder fails validation, as it fails for the apps folder.
    private static File artifactFile(URI tempDir, String appName) throws ApplicationValidationException {
        try {
            // For example, the name orders becomes orders.jar inside the temporary folder.
            return resolveInside(new File(tempDir), appName + ARTIFACT_EXTENSION);
        } catch (IllegalArgumentException e) {
            throw new ApplicationValidationException(e.getMessage());
        }
    }

    /**
     * Deletes the folder recursively. An IOException is logged and swallowed, so callers always go
     * on to report the application as undeployed.
     */
    private void forceUndeploy(String appName, File appFolder) {
        try {
            FileUtils.deleteDirectory(appFolder);
        } catch (IOException e) {
            LOGGER.error("Application " + appName + " could not be undeployed by any means");
            LOGGER.debug(e);
        }
    }

    private void changeApplicationStatus(String appName, ApplicationStatus notAllowedPreviousStatus,
            Consumer<org.mule.runtime.deployment.model.api.application.Application> changeApplicationStatus)
            throws ConcurrentDeploymentException, IllegalArgumentException, IllegalStateException {
        ReentrantLock lock = deploymentService.getLock();
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            lockDeploymentService(lock);
            org.mule.runtime.deployment.model.api.application.Application application = deploymentService.findApplication(appName);
            if (application == null) {
                throw new IllegalArgumentException("Application does not exist:" + appName);
            }
            if (application.getStatus() == notAllowedPreviousStatus) {
                throw new IllegalStateException();
            }
            // the status change runs with the application's own class loader
            Thread.currentThread().setContextClassLoader(application.getArtifactClassLoader().getClassLoader());
            // The consumer is DeployableArtifact::start or DeployableArtifact::stop, passed in by
            // start and stop.
            changeApplicationStatus.accept(application);
        } finally {
            unlockDeploymentService(lock);
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }

    /**
     * Turns each runtime deployment callback into a deployment notification. It also records start
     * dates, registers per-application notification listeners and applies descriptor configuration
     * and flow states on start.
     */
    private class AgentApplicationDeploymentListener implements DeploymentListener {

        @Override
        public void onDeploymentSuccess(String appName) {
            List<com.garletia.agent.domain.flows.Flow> flows = new ArrayList<com.garletia.agent.domain.flows.Flow>();
            try {
                flows = getFlows(appName);
            } catch (Exception e) {
                LOGGER.error("There was an error configuring the flows of application {}. Error: {}", appName, ExceptionUtils.getRootCauseMessage(e));
                LOGGER.debug(e);
            } finally {
                final org.mule.runtime.deployment.model.api.application.Application application = deploymentService.findApplication(appName);
                if (application.getStatus().equals(ApplicationStatus.CREATED)) {
                    sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                            new com.garletia.agent.domain.deployment.Application(appName,
                                    ArtifactState.CREATED, flows, dateService.getDate()),
                            DeploymentStatus.CONTEXT_STOPPED, ""));
                } else {
                    sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                            new com.garletia.agent.domain.deployment.Application(appName,
                                    ArtifactState.STARTED, flows, dateService.getDate()),
                            DeploymentStatus.DEPLOYED,
                            ""));
                }
            }
        }

        @Override
        public void onDeploymentStart(String appName) {
            sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                    new com.garletia.agent.domain.deployment.Application(appName,
                            ArtifactState.CREATED),
                    DeploymentStatus.DEPLOYMENT_STARTED,
                    ""));
        }

        @Override
        public void onDeploymentFailure(String appName, Throwable cause) {
            sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                    new com.garletia.agent.domain.deployment.Application(appName,
                            ArtifactState.DEPLOYMENT_FAILED),
                    DeploymentStatus.DEPLOYMENT_FAILED,
                    String.format("%s. %s", cause.getMessage(), ExceptionUtils.getRootCauseMessage(cause))));
        }

        @Override
        public void onArtifactCreated(String appName, CustomizationService customizationService) {
            sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                    new com.garletia.agent.domain.deployment.Application(appName,
                            ArtifactState.CREATED),
                    DeploymentStatus.CONTEXT_CREATED,
                    ""));
        }

        @Override
        public void onArtifactInitialised(String appName, Registry registry) {
            List<com.garletia.agent.domain.flows.Flow> flows = getFlows(appName);
            applicationsLastDateStarted.put(appName, dateService.getDate());
            sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                    new com.garletia.agent.domain.deployment.Application(appName,
                            ArtifactState.INITIALISED, flows, applicationsLastDateStarted.get(appName)),
                    DeploymentStatus.CONTEXT_INITIALISED,
                    ""));

            NotificationListenerRegistry notificationRegistry = (NotificationListenerRegistry) registry.lookupByName("_muleNotificationListenerRegistry")
                    .get();
            notificationRegistry.registerListener(new FlowNotificationListener(appName));
            notificationRegistry.registerListener(new ContextNotificationHandler(appName, muleContextNotificationHandlers));
        }

        @Override
        public void onArtifactStarted(String artifactName, Registry registry) {
            List<Flow> flows = getFlows(artifactName);

            applicationsLastDateStarted.put(artifactName, dateService.getDate());
            sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                    new com.garletia.agent.domain.deployment.Application(artifactName,
                            ArtifactState.STARTED, flows, applicationsLastDateStarted.get(artifactName)),
                    DeploymentStatus.CONTEXT_STARTED,
                    ""));

            loadApplicationConfigurations(artifactName);
            enforceFlowStateManagedInApplicationDescriptor(artifactName);
        }

        @Override
        public void onArtifactStopped(String artifactName, Registry registry) {
            applicationsLastDateStarted.remove(artifactName);
            sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                    new com.garletia.agent.domain.deployment.Application(artifactName,
                            ArtifactState.STOPPED),
                    DeploymentStatus.CONTEXT_STOPPED,
                    ""));
        }

        @Override
        public void onUndeploymentStart(String appName) {
            applicationsLastDateStarted.remove(appName);
            sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                    new com.garletia.agent.domain.deployment.Application(appName,
                            ArtifactState.STARTED),
                    DeploymentStatus.UNDEPLOYING,
                    ""));
        }

        @Override
        public void onUndeploymentSuccess(String appName) {
            sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                    new com.garletia.agent.domain.deployment.Application(appName,
                            ArtifactState.DESTROYED),
                    DeploymentStatus.UNDEPLOYED,
                    ""));
        }

        @Override
        public void onUndeploymentFailure(String appName, Throwable cause) {
            sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                    new com.garletia.agent.domain.deployment.Application(appName,
                            ArtifactState.STARTED),
                    DeploymentStatus.UNDEPLOYMENT_FAILED,
                    "Undeployment failed " + cause.getMessage()));
        }

        /**
         * Reads configuration from the application's descriptor, keyed by component id, then field
         * name, then a list of values. Each field is parsed and applied on its own, so one bad
         * field is logged and skipped without affecting the others. A null result means the
         * descriptor has no configuration fragment and nothing is applied.
         */
        private void loadApplicationConfigurations(String appName) {
            try {
                Map<String, Map<String, List<Map>>> applicationComponentConfigurations = administrationService.loadApplicationConfigurationsFromDescriptor(appName);

                if (applicationComponentConfigurations == null) {
                    LOGGER.warn("Application fragment not found for application: {}", appName);
                    return;
                }

                for (String componentId : applicationComponentConfigurations.keySet()) {
                    LOGGER.info("Loading application configuration from fragment: {}", componentId);
                    Map<String, List<Map>> fieldComponentConfiguration = applicationComponentConfigurations.get(componentId);

                    for (String fieldName : fieldComponentConfiguration.keySet()) {
                        List<Map> fieldConfigurations = fieldComponentConfiguration.get(fieldName);
                        try {
                            com.garletia.agent.configuration.ApplicationConfiguration[] configuration = administrationService.parseApplicationConfiguration(componentId, fieldName, fieldConfigurations);
                            administrationService.updateApplicationConfiguration(componentId, fieldName, configuration, appName);
                        } catch (NoSuchElementException e) {
                            LOGGER.warn("Invalid reference in configuration file for application '{}': Component '{}' does not exist", appName, componentId);
                        } catch (NoSuchFieldException e) {
                            LOGGER.warn("Invalid reference in configuration file for application '{}': Reference '{}' does not exist in component '{}'", appName, fieldName, componentId);
                        } catch (InvalidFieldException e) {
                            LOGGER.warn("Invalid reference in configuration file for application '{}': Reference '{}' does not accept dynamic application configuration", appName, fieldName, componentId);
                        } catch (JsonSyntaxException | InvalidConfigurationException e) {
                            LOGGER.warn("Could not parse value for the field '{}' in component '{}' for application '{}'", fieldName, componentId, appName);
                        } catch (ComponentOperationException e) {
                            LOGGER.warn("Could not update configuration for application '{}' and component '{}'", appName, componentId);
                        }
                    }
                }
            } catch (AgentEnableOperationException e) {
                LOGGER.error("Agent is disabeld. Unable to update configuration for application {}", appName, e);
            } catch (InvocationTargetException e) {
                LOGGER.error("Unable to update configuration for application {}", appName, e);
            } catch (Exception e) {
                LOGGER.error("Unable to parse configuration for application {}", appName, e);
            }
        }
    }

    /**
     * Creates a new folder with a fixed prefix and restricts read, write and execute to the owner.
     * Any failure is wrapped as IOException, so callers report it through their IO failure branch.
     */
    private URI createTempDir() throws IOException {
        try {
            URI uri = Files.createTempDirectory("mule-received-artifact-").toUri();
            File dir = new File(uri);

            dir.setReadable(true, /* ownerOnly */ true);
            dir.setWritable(true, /* ownerOnly */ true);
            dir.setExecutable(true, /* ownerOnly */ true);

            return uri;
        } catch (Exception e) {
            LOGGER.error("Could not create temporary directory for mule artifact deployment.  Exception was: " + ExceptionUtils.getRootCauseMessage(e));
            LOGGER.debug(e);
            throw new IOException(e);
        }
    }

    /**
     * A null path means the operation failed before the folder was created. The contents are
     * cleaned first and then the empty folder is deleted; failures are only logged so cleanup
     * never hides the operation's own exception.
     */
    private void removeTempDirIfExists(URI path) {
        if (path == null) {
            return;
        }
        try {
            FileUtils.cleanDirectory(new File(path));
            Files.deleteIfExists(Paths.get(path));
        } catch (Exception e) {
            LOGGER.error("Could not remove temporary directory used for mule artifact deployment.  Exception was: " + ExceptionUtils.getRootCauseMessage(e));
            LOGGER.debug(e);
        }
    }

    /**
     * Waits at most 250 milliseconds. Both a timeout and an interruption surface as
     * ConcurrentDeploymentException, so callers see one kind of busy failure.
     */
    private void lockDeploymentService(ReentrantLock lock) throws ConcurrentDeploymentException {
        try {
            if (!lock.tryLock(250, TimeUnit.MILLISECONDS)) {
                // fail fast when another deployment operation holds the lock
                throw new ConcurrentDeploymentException("There is another deployment operation in progress. Retry later");
            }
        } catch (InterruptedException e) {
            LOGGER.debug("Unable to get lock, the thread was interrupted.", e);
            throw new ConcurrentDeploymentException("There are multiples deployment requests at the same time, this will be ignored. Retry Later");
        }
    }

    /**
     * Releases only when the current thread owns the lock, so finally blocks can call it safely
     * even if locking failed, and a call from a thread that does not hold it does nothing.
     */
    private void unlockDeploymentService(ReentrantLock lock) {
        LOGGER.debug("Trying to release the lock {}.", lock);
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
            LOGGER.debug("Successfully released the lock {}.", lock);
        }
    }

    /**
     * One-off listener used by redeploys on runtimes without direct redeployment. It waits for the
     * old application's undeployment to finish, deploys the new file, and then unregisters itself
     * and releases the lock. Callbacks for other application names are ignored.
     */
    private class RedeploymentDeploymentListener implements DeploymentListener {
        private ReentrantLock lock;
        private String appName;
        private URI uri;
        private Map<String, Map> configuration;

        RedeploymentDeploymentListener(ReentrantLock lock, String appName, URI uri, Map<String, Map> configuration) {
            this.lock = lock;
            this.appName = appName;
            this.uri = uri;
            this.configuration = configuration;
        }

        /**
         * Deployment IO failures are reported as an UNDEPLOYED notification. Configuration and
         * validation failures are rethrown as unchecked exceptions, because this callback cannot
         * declare checked ones.
         */
        @Override
        public void onUndeploymentSuccess(String appName) {
            if (appName.equals(this.appName)) {
                try {
                    deployAppAction(appName, configuration, uri);
                } catch (IOException e) {
                    sendApplicationDeploymentNotification(new ApplicationMuleDeploymentNotification(
                            new Application(appName, ArtifactState.DESTROYED),
                            DeploymentStatus.UNDEPLOYED,
                            "Failure in deployment stage of redeployment"));

                } catch (AgentDeploymentException e) {
                    throw new RuntimeAgentDeploymentException(String.format("Error deploying application %s.",
                            appName), e);
                } catch (ApplicationValidationException e) {
                    throw new RuntimeAgentDeploymentException(String.format("Error deploying application %s.",
                                                                            appName), e);
                } finally {
                    // Runs whatever the deploy outcome, so the listener fires at most once for its
                    // application.
                    deploymentService.removeDeploymentListener(this);
                    unlockDeploymentService(lock);
                }
            }
        }

        @Override
        public void onUndeploymentFailure(String appName, Throwable cause) {
            if (appName.equals(this.appName)) {
                unlockDeploymentService(lock);
                deploymentService.removeDeploymentListener(this);
            }
        }
    }

    /**
     * Registered once per application when its artifact is initialised. Each flow construct
     * notification is treated as naming a flow, and that flow's current and default status is
     * forwarded to the flow-status handlers.
     */
    private class FlowNotificationListener implements FlowConstructNotificationListener<FlowConstructNotification> {

        private String appName;

        public FlowNotificationListener(String appName) {
            this.appName = appName;
        }

        @Override
        public void onNotification(FlowConstructNotification notification) {

            // A notification whose identifier does not match a flow of this application sends
            // nothing.
            getMuleFlow(appName, notification.getResourceIdentifier()).ifPresent(muleFlow -> {

                Flow flow = new Flow(muleFlow.getName(), extractFlowStatus(muleFlow),
                        com.garletia.agent.domain.flows.FlowStatus.valueOf(muleFlow.getInitialState().toUpperCase()));

                sendFlowStatusNotification(new FlowStatusNotification(appName, flow));
            });
        }
    }

    /**
     * A configured status of STOPPED stops the flow and any other status starts it. A flow that
     * does not exist is logged at info level and skipped, but other exceptions end the loop and
     * reach the caller.
     */
    private void applyFlowConfigurations(String appName, FlowConfiguration[] flowConfigurations) {
        for (FlowConfiguration flowConfiguration : flowConfigurations) {
            try {
                if (flowConfiguration.getFlowStatus() == com.garletia.agent.domain.flows.FlowStatus.STOPPED) {
                    stopFlow(appName, flowConfiguration.getFlowName());
                } else {
                    startFlow(appName, flowConfiguration.getFlowName());
                }
            } catch (IllegalArgumentException e) {
                LOGGER.info("Flow {} for application {} is not present so its status cannot be changed", flowConfiguration.getFlowName(), appName);
                LOGGER.debug(e);
            }
        }
    }

    /**
     * Applies each component's configuration for the application and then returns the properties
     * service's current properties for it. A component that is unknown or invalid is logged and
     * skipped, so the result reflects only the components that were applied. A null configuration
     * returns an empty Properties without consulting the service.
     */
    private Properties parseConfigurations(Map<String, Map> configuration, String appName) {
        if (configuration == null) {
            return new Properties();
        }

        for (Map.Entry<String, Map> entry : configuration.entrySet()) {
            String componentId = entry.getKey();
            Map<String, Object> configurationAsMap = entry.getValue();
            LOGGER.info("Parsing config for: " + entry.getKey());
            try {
                com.garletia.agent.configuration.ApplicationConfiguration applicationConfiguration = administrationService.parseApplicationConfiguration(componentId, configurationAsMap);
                administrationService.updateApplicationConfiguration(componentId, applicationConfiguration, appName);
            } catch (NoSuchElementException e) {
                LOGGER.warn("Invalid reference in configuration for application '{}': Component '{}' does not exist", appName, componentId);
            } catch (NoSuchFieldException e) {
                LOGGER.warn("Invalid reference in configuration for application '{}': Component '{}' does not allow dynamic application configuration", appName, componentId);
            } catch (JsonSyntaxException | InvalidConfigurationException e) {
                LOGGER.warn("Could not parse value for the component '{}' for application '{}'", componentId, appName);
            } catch (ComponentOperationException e) {
                LOGGER.warn("Could not update configuration for application '{}' and component '{}'", appName, componentId);
            } catch (AgentEnableOperationException e) {
                LOGGER.error("Unable to update configuration for application: '{}' component: '{}'", appName, entry.getKey(), e);
            }
        }

        // Read after all updates, so properties changed by the loop above are included.
        return agentApplicationPropertiesService.getPropertiesForApplication(appName);
    }

    /**
     * Validates first, so a rejected artifact applies no configuration. The configuration builder
     * chain runs next, then properties are gathered and checked against the runtime's support.
     * Configuration exceptions from any of these steps are rewrapped as AgentDeploymentException
     * with the application name.
     */
    private void deployAppAction(String appName, Map<String, Map> configuration, URI uri) throws IOException, AgentDeploymentException, ApplicationValidationException {
        validateApplication(appName, configuration, uri);
        try{
            DeploymentConfigurationManager.create()
                    .from(appName, configuration)
                    .using(administrationService)
                    .parse()
                    .update();

            Properties properties = replaceApplicationConfigurationAndGet(appName, configuration);

            validateApplicationPropertiesSupport(appName, properties);
            // The property-less deploy is used only when no configuration was given and no stored
            // properties exist; otherwise the properties are passed, even when they are empty.
            if(configuration == null && properties.isEmpty()){
                deploymentService.deploy(uri);
            } else {
                deploymentService.deploy(uri, properties);
            }
        }  catch (NoSuchComponentException | InvalidConfigurationException | NoSuchFieldException | ComponentOperationException e){
         throw new AgentDeploymentException(String.format("Invalid application configuration for application '%s': %s", appName, e.getMessage()));
        }
    }

    /**
     * Extracts the properties map supplied under the properties service key, if present and a Map,
     * and hands it to the validator together with the artifact. Any other shape, or no
     * configuration at all, passes null.
     */
    private void validateApplication(String appName, Map<String, Map> configuration, URI uri)
            throws IOException, ApplicationValidationException {
        Map<String, String> props = null;
        if(configuration != null) {
            Map<String, Object> propertiesConfiguration = configuration.get("mule.agent.application.properties.service");
            if(propertiesConfiguration != null) {
                if(propertiesConfiguration.get("properties") instanceof Map) {
                    props = (Map<String, String>) propertiesConfiguration.get("properties");
                }
            }
        }
        applicationValidatorService.validate(appName,uri, props);
    }

    /**
     * Same steps as deployAppAction, but it always uses the runtime's URI-based redeploy with the
     * gathered properties, even when they are empty.
     */
    private void redeployAppAction(String appName, Map<String, Map> configuration, URI uri)
            throws IOException, AgentDeploymentException, ApplicationValidationException {
        validateApplication(appName, configuration, uri);

        try{
            DeploymentConfigurationManager.create()
                    .from(appName, configuration)
                    .using(administrationService)
                    .parse()
                    .update();
            Properties properties = replaceApplicationConfigurationAndGet(appName, configuration);
            validateApplicationPropertiesSupport(appName, properties);
            deploymentService.redeploy(uri, properties);
        }  catch (NoSuchComponentException | InvalidConfigurationException | NoSuchFieldException | ComponentOperationException e){
            throw new AgentDeploymentException(String.format("Invalid application configuration for application '%s': %s", appName, e.getMessage()));
        }
    }

    /**
     * Empty properties always pass; only a non-empty set on a runtime without property support is
     * rejected, with the keys in the message.
     */
    private void validateApplicationPropertiesSupport(String appName, Properties properties)
            throws AgentDeploymentException {
        if(!properties.isEmpty() && !runtimeVersionService.supportsApplicationDeploymentProperties()){
            throw new AgentDeploymentException(String.format("Trying to deploy an application %s with properties (%s) to an unsupported runtime version v%s.",
                                                             appName, properties.keySet(), runtimeVersionService.getRuntimeVersion()));
        }
    }

    /**
     * Without a new configuration, the properties already stored for the application are reused;
     * with one, it is applied first and the updated properties are returned.
     */
    private Properties replaceApplicationConfigurationAndGet(String appName, Map<String, Map> configuration) {
        Properties properties = null;
        if(configuration == null) {
            properties = agentApplicationPropertiesService.getPropertiesForApplication(appName);

        } else {
            properties = parseConfigurations(configuration, appName);
        }
        return properties;
    }

    /**
     * The loop does not stop at the first match, so if two entries share an application name the
     * last one decides the flow states. An application with no entry is left unchanged.
     */
    private void enforceFlowStateManagedInApplicationDescriptor(String applicationName) {
        ApplicationConfiguration desiredApplicationConfiguration = null;
        for(ApplicationConfiguration applicationConfiguration : applicationConfigurations) {
            if(applicationName.equals(applicationConfiguration.getApplicationName())) {
                desiredApplicationConfiguration = applicationConfiguration;
            }
        }
        if(desiredApplicationConfiguration != null) {
            applyFlowConfigurations(applicationName, desiredApplicationConfiguration.getFlowConfigurations());
        }
    }

    @Override
    public void triggerFlow(String applicationName, String flowName) {
        agentSchedulingService.triggerScheduler(applicationName, flowName);
    }

    @Override
    public String getAssetId(String applicationName) {
        for (ApplicationConfiguration applicationConfiguration : applicationConfigurations) {
            if (applicationName.equals(applicationConfiguration.getApplicationName())) {
                return applicationConfiguration.getAssetId();
            }
        }
        return null;
    }

    /**
     * Builds the DEPLOYMENT_FAILED notice used when validation rejects an artifact. Its message
     * joins the exception message and its root cause message, as the failure callback does.
     */
    private ApplicationMuleDeploymentNotification newDeploymentFailedNotification(String appName,
                                                                                  Exception e) {
        return new ApplicationMuleDeploymentNotification(
                new com.garletia.agent.domain.deployment.Application(appName,
                        ArtifactState.DEPLOYMENT_FAILED),
                DeploymentStatus.DEPLOYMENT_FAILED,
                String.format("%s. %s", e.getMessage(), ExceptionUtils.getRootCauseMessage(e)));
    }
}
