/* Stand-in for the integration runtime's implementation (a small host that loads the agent); not the real runtime. */
package com.garletia.mule.runtime.standin;

import static org.mule.runtime.deployment.model.api.application.ApplicationStatus.DEPLOYMENT_FAILED;
import static org.mule.runtime.deployment.model.api.application.ApplicationStatus.STARTED;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.deployment.model.api.DeploymentException;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.domain.Domain;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.StartupListener;

/**
 * Deploys applications into an apps folder, one sub-folder per application.
 * <ul>
 * <li>deploy: onDeploymentStart, copy or unpack into apps/&lt;name&gt;, onArtifactCreated, read the
 * configuration, onArtifactInitialised, start, onArtifactStarted, onDeploymentSuccess. On an error:
 * status DEPLOYMENT_FAILED, onDeploymentFailure, then a {@link DeploymentException} (with the error
 * as cause). Deploying a name that is already deployed undeploys it first.</li>
 * <li>undeploy: onUndeploymentStart, stop (onArtifactStopped, if it was started), dispose, remove the
 * folder, onUndeploymentSuccess (or onUndeploymentFailure and a DeploymentException).</li>
 * <li>redeploy: undeploy, then deploy again, from the same folder or from the given URI.</li>
 * </ul>
 * Every operation holds {@link #getLock()}. A listener that throws is logged and skipped. An
 * application whose deployment failed stays listed until its folder is removed.
 */
public class StandInDeploymentService implements DeploymentService {

  private static final Logger LOGGER = LogManager.getLogger(StandInDeploymentService.class);

  private final File appsDir;
  private final ReentrantLock lock = new ReentrantLock();
  private final List<DeploymentListener> deploymentListeners = new CopyOnWriteArrayList<>();
  private final Map<String, StandInApplication> applications = new ConcurrentSkipListMap<>();
  private final AtomicBoolean started = new AtomicBoolean();
  private final Object startupMonitor = new Object();
  private List<StartupListener> startupListeners = new ArrayList<>();
  private boolean startupDone;

  public StandInDeploymentService(File appsDir) {
    this.appsDir = appsDir;
  }

  public File getAppsDir() {
    return appsDir;
  }

  /**
   * Runs once: deploys every folder and every .jar/.zip archive found in the apps folder (an
   * archive is removed once unpacked and deployed; a failure is logged), then tells the startup
   * listeners.
   */
  public void start() {
    if (!started.compareAndSet(false, true)) {
      return;
    }
    lock.lock();
    try {
      appsDir.mkdirs();
      File[] entries = appsDir.listFiles();
      if (entries != null) {
        Arrays.sort(entries);
        for (File entry : entries) {
          if (entry.getName().startsWith(".")) {
            continue;
          }
          if (entry.isDirectory()) {
            deployLogged(entry.getName(), null);
          } else if (ArtifactFiles.isArchiveName(entry.getName())
              && deployLogged(ArtifactFiles.applicationName(entry), entry) && !entry.delete()) {
            LOGGER.warn("Could not remove the unpacked archive {}", entry);
          }
        }
      }
    } finally {
      lock.unlock();
    }
    List<StartupListener> listeners;
    synchronized (startupMonitor) {
      startupDone = true;
      listeners = new ArrayList<>(startupListeners);
    }
    listeners.forEach(this::notifyStartup);
  }

  /** Stops and disposes every application; folders stay. */
  public void stop() {
    lock.lock();
    try {
      for (StandInApplication application : applications.values()) {
        try {
          if (application.getStatus() == STARTED) {
            application.stop();
          }
          application.dispose();
        } catch (RuntimeException e) {
          LOGGER.warn("Could not stop application '{}'", application.getArtifactName(), e);
        }
      }
      applications.clear();
    } finally {
      lock.unlock();
    }
  }

  /** Whether the startup deployment is done and the startup listeners were told. */
  public boolean isStartupDone() {
    synchronized (startupMonitor) {
      return startupDone;
    }
  }

  @Override
  public ReentrantLock getLock() {
    return lock;
  }

  @Override
  public void addDeploymentListener(DeploymentListener listener) {
    deploymentListeners.add(listener);
  }

  @Override
  public void removeDeploymentListener(DeploymentListener listener) {
    deploymentListeners.remove(listener);
  }

  /** A listener added after startup is told at once. */
  @Override
  public void addStartupListener(StartupListener listener) {
    synchronized (startupMonitor) {
      if (!startupDone) {
        startupListeners.add(listener);
        return;
      }
    }
    notifyStartup(listener);
  }

  @Override
  public Application findApplication(String appName) {
    purgeRemovedFailures();
    return appName == null ? null : applications.get(appName);
  }

  @Override
  public List<Application> getApplications() {
    purgeRemovedFailures();
    return new ArrayList<>(applications.values());
  }

  /** The "default" domain and every domain an application names, by name. */
  @Override
  public Collection<Domain> getDomains() {
    Map<String, Domain> domains = new TreeMap<>();
    domains.put(StandInApplication.DEFAULT_DOMAIN, () -> StandInApplication.DEFAULT_DOMAIN);
    for (Application application : getApplications()) {
      domains.putIfAbsent(application.getDomain().getArtifactName(), application.getDomain());
    }
    return new ArrayList<>(domains.values());
  }

  @Override
  public Collection<Application> findDomainApplications(String domain) {
    return getApplications().stream()
        .filter(application -> application.getDomain().getArtifactName().equals(domain))
        .collect(Collectors.toList());
  }

  @Override
  public void deploy(URI appArchiveUri) {
    deploy(appArchiveUri, new Properties());
  }

  @Override
  public void deploy(URI appArchiveUri, Properties appProperties) {
    File source = toFile(appArchiveUri);
    lock.lock();
    try {
      deployInternal(ArtifactFiles.applicationName(source), source, appProperties);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void undeploy(String appName) {
    lock.lock();
    try {
      undeployInternal(existing(appName), true);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void redeploy(String appName) {
    redeploy(appName, null);
  }

  /** Deploys again from the application's folder; null properties keep the ones it had. */
  @Override
  public void redeploy(String appName, Properties appProperties) {
    lock.lock();
    try {
      StandInApplication application = existing(appName);
      Properties properties = appProperties != null ? appProperties : application.getDeploymentProperties();
      undeployInternal(application, false);
      deployInternal(appName, null, properties);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void redeploy(URI archiveUri, Properties appProperties) {
    deploy(archiveUri, appProperties);
  }

  /** Tells every deployment listener; one that throws is logged and the others still run. */
  void fireDeploymentEvent(Consumer<DeploymentListener> event) {
    for (DeploymentListener listener : deploymentListeners) {
      try {
        event.accept(listener);
      } catch (RuntimeException e) {
        LOGGER.warn("Deployment listener {} failed", listener, e);
      }
    }
  }

  /** Deploys from {@code source}, or from the folder already in apps/ when it is null. */
  private void deployInternal(String name, File source, Properties appProperties) {
    StandInApplication previous = applications.get(name);
    if (previous != null) {
      undeployInternal(previous, false);
    }
    fireDeploymentEvent(listener -> listener.onDeploymentStart(name));
    Properties properties = new Properties();
    if (appProperties != null) {
      properties.putAll(appProperties);
    }
    File folder = new File(appsDir, name);
    StandInApplication application = new StandInApplication(name, folder, properties, this);
    applications.put(name, application);
    try {
      if (source != null) {
        ArtifactFiles.install(source, folder);
      } else if (!folder.isDirectory()) {
        throw new IOException("The application folder " + folder + " does not exist");
      }
      application.create();
      CustomizationService customizationService = new CustomizationService() {};
      fireDeploymentEvent(listener -> listener.onArtifactCreated(name, customizationService));
      application.initialise();
      fireDeploymentEvent(listener -> listener.onArtifactInitialised(name, application.getRegistry()));
      application.start();
    } catch (Exception e) {
      application.fail();
      LOGGER.error("Failed to deploy application '{}'", name, e);
      fireDeploymentEvent(listener -> listener.onDeploymentFailure(name, e));
      throw new DeploymentException("Failed to deploy application '" + name + "': " + e.getMessage(), e);
    }
    fireDeploymentEvent(listener -> listener.onDeploymentSuccess(name));
  }

  private void undeployInternal(StandInApplication application, boolean removeFolder) {
    String name = application.getArtifactName();
    fireDeploymentEvent(listener -> listener.onUndeploymentStart(name));
    try {
      if (application.getStatus() == STARTED) {
        application.stop();
      }
      application.dispose();
      applications.remove(name, application);
      if (removeFolder) {
        ArtifactFiles.delete(application.getFolder());
      }
    } catch (IOException | RuntimeException e) {
      fireDeploymentEvent(listener -> listener.onUndeploymentFailure(name, e));
      throw new DeploymentException("Failed to undeploy application '" + name + "': " + e.getMessage(), e);
    }
    fireDeploymentEvent(listener -> listener.onUndeploymentSuccess(name));
  }

  private boolean deployLogged(String name, File source) {
    try {
      deployInternal(name, source, null);
      return true;
    } catch (RuntimeException e) {
      LOGGER.error("Application '{}' found in {} was not deployed: {}", name, appsDir, e.getMessage());
      return false;
    }
  }

  private StandInApplication existing(String appName) {
    StandInApplication application = appName == null ? null : applications.get(appName);
    if (application == null) {
      throw new IllegalArgumentException("There is no application named '" + appName + "'");
    }
    return application;
  }

  /** Forgets failed applications whose folder was removed (by hand or by the agent). */
  private void purgeRemovedFailures() {
    applications.values().removeIf(application -> application.getStatus() == DEPLOYMENT_FAILED
        && !application.getFolder().exists());
  }

  private void notifyStartup(StartupListener listener) {
    try {
      listener.onAfterStartup();
    } catch (RuntimeException e) {
      LOGGER.error("Startup listener {} failed", listener, e);
    }
  }

  private static File toFile(URI uri) {
    if (uri == null || !"file".equalsIgnoreCase(uri.getScheme())) {
      throw new IllegalArgumentException("Only file: URIs can be deployed, not " + uri);
    }
    return new File(uri);
  }
}
