/*
 * Visits the deployments folder during Files.walkFileTree and deploys each artifact there that the
 * application service does not already report as deployed. The configuration folder is passed
 * along with every deploy action.
 */
package com.garletia.agent.file.transport;

import com.garletia.agent.file.transport.actions.ApplicationAction;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.ApplicationService;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public class DeploymentsWalker extends SimpleFileVisitor<Path> {

  private final Path root;
  private final Path configurationPath;
  private final ApplicationService applicationService;
  private final AdministrationService administrationService;

  DeploymentsWalker(Path root, Path configurationPath, ApplicationService applicationService,
      AdministrationService administrationService) {
    this.root = root;
    this.configurationPath = configurationPath;
    this.applicationService = applicationService;
    this.administrationService = administrationService;
  }

  @Override
  public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
    // Only root continues. With maxDepth 1, as FileAgentTransport uses, subdirectories reach
    // visitFile instead, where isArtifact decides.
    return root.equals(dir) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
  }

  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
    // The deployed check keeps a rescan from deploying the same artifact twice.
    if (ApplicationAction.isArtifact(file) && !ApplicationAction.isDeployed(
        applicationService, file)) {
      ApplicationAction.deploy(file, configurationPath)
          .execute(applicationService, administrationService);
    }

    return FileVisitResult.CONTINUE;
  }
}
