/*
 * Drives deployments from the file system rather than from requests, so send never returns a
 * response. initialise creates a single-thread executor, a watch service, and the injected service
 * map, and must precede enableIncomingRequests, which uses all three. enableIncomingRequests
 * resolves the $MULE_HOME prefix in both folder settings, creates the folders if needed, and
 * synchronously deploys the artifacts already present. It then hands the watch service to a
 * ConfigurationWatcher on the executor thread. stop shuts the executor down and closes the watch
 * service, which ends the watcher loop.
 */
package com.garletia.agent.file.transport;

import com.google.common.base.Optional;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.Type;
import com.garletia.agent.exception.AgentException;
import com.garletia.agent.exception.AgentInitializationException;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.ApplicationService;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.transport.AgentTransport;
import com.garletia.agent.transport.Request;
import com.garletia.agent.transport.Response;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchService;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Named("file.agent.transport")
@Singleton
public class FileAgentTransport implements AgentTransport<Request, Response> {

  private static final Logger LOGGER = LogManager.getLogger(FileAgentTransport.class);

  private final Injector injector;
  private final ApplicationService applicationService;
  private final AdministrationService administrationService;

  @Configurable("false")
  private boolean enabled;

  @Configurable(value = "$MULE_HOME/deployments", type = Type.DYNAMIC)
  private String deployments;

  @Configurable(value = "$MULE_HOME/deployments/conf", type = Type.DYNAMIC)
  private String configurations;

  private ScheduledExecutorService pool;
  private WatchService watcher;
  private Map<String, MuleAgentService> services;

  @Inject
  public FileAgentTransport(Injector injector, ApplicationService applicationService,
      AdministrationService administrationService) {
    this.injector = injector;
    this.applicationService = applicationService;
    this.administrationService = administrationService;
  }

  @Override
  public Optional<Response> send(Request message) {
    return Optional.absent();
  }

  public void initialise() throws AgentInitializationException {
    try {
      // One thread is enough because the only task is the watcher loop, which holds it until
      // stopped.
      pool = Executors.newSingleThreadScheduledExecutor();
      watcher = FileSystems.getDefault().newWatchService();
      // The anonymous TypeLiteral keeps the generic type, so Guice looks up the Map<String,
      // MuleAgentService> binding rather than a raw Map.
      services = injector.getInstance(
          Key.get(new TypeLiteral<Map<String, MuleAgentService>>() {
          }));
    } catch (IOException e) {
      LOGGER.error("Could not initialise file transport", e);
      throw new AgentInitializationException("Could not initialise file transport", e);
    }
  }

  public void start() {
    LOGGER.debug("Starting FileAgentTransport");
  }

  public void stop() {
    // shutdown does not interrupt the running watcher. Closing the watch service is what makes its
    // take call fail and the loop exit.
    pool.shutdown();

    try {
      watcher.close();
    } catch (IOException e) {
      LOGGER.error("Could not close watch service", e);
    }
  }

  public void dispose() {
    LOGGER.debug("Disposing FileAgentTransport");
  }

  public void enableIncomingRequests() throws AgentException {
    try {
      // A null deployments setting ends the call with only a log entry. Nothing is deployed or
      // watched.
      if(deployments == null){
        LOGGER.error("Deployment directory is NULL.");
        return;
      }
      // The fields are overwritten, so a later call finds the paths already resolved and leaves
      // them unchanged.
      deployments = resolvePath(deployments);
      configurations = resolvePath(configurations);

      Path deploymentsDirectoryPath = Paths.get(deployments);
      Path configurationsDirectoryPath = Paths.get(configurations);

      createDirectoryIfDoesntExists(deploymentsDirectoryPath);
      createDirectoryIfDoesntExists(configurationsDirectoryPath);

      LOGGER.info("Running deployments walker");

      // Depth 1 limits the walk to direct entries of the folder. Links are followed, and the walk
      // finishes on this thread before watching begins.
      Files.walkFileTree(deploymentsDirectoryPath,
          EnumSet.of(FileVisitOption.FOLLOW_LINKS),
          1,
          new DeploymentsWalker(deploymentsDirectoryPath,
              configurationsDirectoryPath,
              applicationService,
              administrationService));

      pool.execute(new ConfigurationWatcher(configurationsDirectoryPath,
          watcher,
          applicationService,
          administrationService,
          services));

    } catch (IOException e) {
      LOGGER.error("Could not enable file transport", e);
      throw new AgentException("Could not enable file transport", e);
    }
  }

  private String resolvePath(String path) throws AgentException {
    String resolved = path;
    // Only a leading placeholder triggers substitution, but replace swaps every occurrence. For
    // example, "$MULE_HOME/deployments" with mule.home "/opt/mule" becomes
    // "/opt/mule/deployments".
    if (path.startsWith("$MULE_HOME")) {
      String muleHome = System.getProperty("mule.home");

      if (muleHome == null) {
        LOGGER.error("$MULE_HOME not defined");
        throw new AgentException(
            String.format("$MULE_HOME not defined and used as part of the path: %s when configuring the file agent transport", path));
      }

      resolved = path.replace("$MULE_HOME", muleHome);
    }
    return resolved;
  }

  private void createDirectoryIfDoesntExists(Path path) throws IOException {
    if (!path.toFile().exists()) {
      // createDirectory makes a single level, so a missing parent raises IOException. An existing
      // plain file with that name is logged as an existing directory.
      Files.createDirectory(path);
      LOGGER.info("{} Directory created", path);
    } else {
      LOGGER.info("{} Directory already exists", path);
    }
  }

  public boolean isEnabled() {
    return enabled;
  }
}
