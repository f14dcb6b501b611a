/*
 * Deploys an application artifact through the application service, passing its file URI and any
 * configuration found. It then deletes the artifact once deploy returns without an exception.
 */
package com.garletia.agent.file.transport.actions;

import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.ApplicationService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeploymentAction extends ApplicationAction {

    private static final Logger LOGGER = LogManager.getLogger(DeploymentAction.class);
    private final Path configurationFolderPath;

    DeploymentAction(Path path, Path configurationFolderPath) {
        super(path);
        this.configurationFolderPath = configurationFolderPath;
    }

    @Override
    public void execute(ApplicationService applicationService, AdministrationService administrationService) {
        try {
            // /drop/orders.jar with folder /conf tries /conf/orders.json and /conf/orders.yml,
            // then falls back to /drop/orders.json or /drop/orders.yml.
            Map<String, Map> configuration = getConfiguration(Optional.of(configurationFolderPath));
            // The artifact is passed as a file URI string rather than as a filesystem path.
            applicationService.deploy(getApplicationName(), getActionResourceFilePath().toUri().toString(), configuration);
            // Runs only after deploy succeeds; on failure the artifact stays in place, and the
            // configuration file is never deleted here.
            cleanUp();
        } catch (Exception e) {
            LOGGER.error("Error performing deployment of {}. Cause: {}", getApplicationName(), ExceptionUtils.getRootCauseMessage(e));
            // The full stack trace is logged only at debug level.
            LOGGER.debug("Error performing deployment of {}. Cause: {}", getApplicationName(), ExceptionUtils.getFullStackTrace(e));
        }
    }

    private void cleanUp() {
        try {
            Files.delete(getActionResourceFilePath());
        } catch (IOException e) {
            // Logged but not rethrown, so a completed deployment is not reported as failed.
            LOGGER.error("Could not delete {} ", getActionResourceFilePath(), e);
        }
    }
}
