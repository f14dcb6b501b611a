/*
 * Watches one configuration folder for modifications and turns each qualifying change into a
 * configuration-change action. run first registers the folder for ENTRY_MODIFY events, then blocks
 * on the shared WatchService and handles each event: it resolves the name against root, expands a
 * directory into its direct entries, and runs ApplicationAction.configurationChange for every path
 * that passes the filter. The loop ends when the key becomes invalid, the thread is interrupted,
 * or the watch service is closed. Each of these sets the interrupt flag, which the while condition
 * checks.
 */
package com.garletia.agent.file.transport;

import com.garletia.agent.file.transport.actions.ApplicationAction;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.ApplicationService;
import com.garletia.agent.services.MuleAgentService;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigurationWatcher implements Runnable {

  private static final Logger LOGGER = LogManager.getLogger(ConfigurationWatcher.class);

  private final Path root;
  private final WatchService watcher;
  private final ApplicationService applicationService;
  private final AdministrationService administrationService;
  private final Map<String, MuleAgentService> services;

  ConfigurationWatcher(Path root, WatchService watcher, ApplicationService applicationService,
      AdministrationService administrationService, Map<String, MuleAgentService> services) {
    this.root = root;
    this.watcher = watcher;
    this.applicationService = applicationService;
    this.administrationService = administrationService;
    this.services = services;
  }

  @Override
  public void run() {
    registerWatcher();
    LOGGER.info("Watching configuration folder: {}", root.toAbsolutePath().toString());

    while (!Thread.currentThread().isInterrupted()) {
      try {
        // take blocks until a key is signalled. It throws ClosedWatchServiceException once the
        // service is closed, for example by FileAgentTransport.stop.
        WatchKey key = watcher.take();

        for (WatchEvent<?> event : key.pollEvents()) {
          WatchEvent.Kind<?> kind = event.kind();

          // OVERFLOW means events were dropped, and its context is not a file name, so it cannot
          // be resolved like the others.
          if (kind == StandardWatchEventKinds.OVERFLOW) {
            continue;
          }

          // For ENTRY_* events the context is a path relative to the registered directory, which
          // is why it is resolved against root.
          Path fileName = (Path) event.context();
          Path child = root.resolve(fileName);

          LOGGER.info("Detected configuration change {}: {}", child, kind);

          handleConfigurationChanges(child, kind);
        }

        // Without reset the key is never signalled again. A false result means the directory is
        // gone or the service is closed.
        boolean valid = key.reset();
        if (!valid) {
          LOGGER.error("Watcher for {} is not longer valid", root);
          Thread.currentThread().interrupt();
        }
      } catch (InterruptedException e) {
        LOGGER.info("Watcher for {} was interrupted", root);
        // Restoring the flag is what makes the while condition end the loop.
        Thread.currentThread().interrupt();
      } catch (ClosedWatchServiceException e) {
        LOGGER.info("Watcher for {} was closed", root);
        Thread.currentThread().interrupt();
      }
    }
  }

  private void handleConfigurationChanges(Path child, WatchEvent.Kind<?> kind) {
    for (Path configurationPath : getConfigurations(child)) {
      LOGGER.debug("Evaluating: {}", configurationPath);

      if (isChangeConfigurationRequired(configurationPath, kind)) {
        ApplicationAction.configurationChange(configurationPath, services)
            .execute(applicationService, administrationService);
      }
    }
  }

  /**
   * A regular file yields itself. A path that is neither a file nor a directory, such as one
   * deleted since the event, yields an empty list.
   */
  private List<Path> getConfigurations(Path child) {
    File childFile = child.toFile();
    List<Path> configurations = new ArrayList<>();

    if (childFile.isFile()) {
      configurations.add(child);
    } else if (childFile.isDirectory()) {
      // A directory is listed one level deep, and each direct entry is evaluated on its own. An
      // entry already gone (an editor's temporary file) gives nothing.
      File[] entries = childFile.listFiles();
      if (entries != null) {
        configurations.addAll(Arrays.stream(entries)
            .map(File::toPath)
            .collect(Collectors.toList()));
      }
    }
    return configurations;
  }

  private void registerWatcher() {
    try {
      // Only ENTRY_MODIFY is requested. If registration fails, it is logged and the loop still
      // waits on the watcher.
      root.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY);
    } catch (IOException e) {
      LOGGER.error("Watcher cannot be registered for {}", root, e);
    }
  }

  private boolean isChangeConfigurationRequired(Path path, WatchEvent.Kind<?> kind) {
    // Both conditions must hold. Since only modifications are registered, the path check decides
    // in practice.
    return ApplicationAction.isConfiguration(path) && kind == StandardWatchEventKinds.ENTRY_MODIFY;
  }
}
