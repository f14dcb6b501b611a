/*
 * Applies a changed configuration file to running components. The file is parsed into a map keyed
 * by component id, and each entry is passed in turn to DeploymentConfigurationManager together
 * with the administration service. Exceptions are logged rather than thrown.
 */
package com.garletia.agent.file.transport.actions;

import com.garletia.agent.file.transport.DeploymentConfigurationManager;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.ApplicationService;
import com.garletia.agent.services.MuleAgentService;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChangeConfigurationAction extends ApplicationAction {

    private static final Logger LOGGER = LogManager.getLogger(ChangeConfigurationAction.class);
    private final Map<String, MuleAgentService> services;

    ChangeConfigurationAction(Path path, Map<String, MuleAgentService> services) {
        super(path);
        this.services = services;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(ApplicationService applicationService, AdministrationService administrationService) {
        try {
            // With no alternative directory, the lookup uses the configuration file's own folder:
            // for /conf/orders.yml it reads /conf/orders.json if present, otherwise
            // /conf/orders.yml.
            Map<String, Map> configuration = getConfiguration(Optional.empty());
            for (Map.Entry<String, Map> entry : configuration.entrySet()) {
                String componentId = entry.getKey();
                // A top-level value that is not a map fails the cast here, and the outer catch
                // then ends the loop for all remaining entries.
                Map componentConfiguration = entry.getValue();
                applyConfiguration(componentId, componentConfiguration, administrationService);
            }
        } catch (Exception e) {
            LOGGER.error("Error performing change configuration for {}. Cause: {}", getApplicationName(), ExceptionUtils.getRootCauseMessage(e));
        }
    }

    /**
     * Each component has its own try, so one failing component is logged and the loop moves on to
     * the next.
     */
    private void applyConfiguration(final String componentId, final Map componentConfiguration, final AdministrationService administrationService) {
        try {
            // The calls run in the chain's order; an exception at any step skips the later steps
            // for this component only.
            DeploymentConfigurationManager.newInstace()
                .addComponentId(componentId)
                .addConfiguration(componentConfiguration)
                .addAdministrationService(administrationService)
                .parse()
                .update()
                .restartService();
        } catch (Exception e) {
            LOGGER.error("Error performing change configuration for {} and component id {}. Cause: {}", getApplicationName(), componentId, ExceptionUtils.getRootCauseMessage(e));
        }
    }
}
