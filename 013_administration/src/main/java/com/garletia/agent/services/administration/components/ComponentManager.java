/*
 * Runs one configuration change against a component while managing whether the component is
 * enabled around it. execute records whether the component was enabled and disables it if it is
 * enabled and restartable. It then runs the supplied operation. Only if the component started
 * enabled does it re-enable restartable components and run post-configuration. The request
 * supplies both the wrapped component and the post-configuration runner, so every step acts on the
 * same wrapper.
 */
package com.garletia.agent.services.administration.components;

import com.garletia.agent.configuration.postconfigure.PostConfigureInfo;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.exception.ComponentOperationException;
import com.garletia.agent.services.administration.components.operations.ComponentOperation;
import com.garletia.agent.services.administration.wrappers.ComponentWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ComponentManager {

    private static final Logger LOGGER = LogManager.getLogger(ComponentManager.class);
    private ComponentManagerRequest componentRequest;
    private ComponentOperation componentOperation;
    private boolean disableRestartComponent;

    protected ComponentManager(ComponentManagerRequest componentRequest, ComponentOperation componentOperation,
            boolean disableRestartComponent) {
        this.componentRequest = componentRequest;
        this.componentOperation = componentOperation;
        this.disableRestartComponent = disableRestartComponent;
    }

    public void execute() throws AgentEnableOperationException, ComponentOperationException, NoSuchFieldException {
        // The state is read before anything changes, because the re-enable decision must use the
        // state the caller saw, not the one left by the disable step. If the operation throws, the
        // re-enable and post-configuration steps are not reached.
        boolean initialState = this.componentRequest.getComponent().isEnabled();

        this.disableComponentIfNeeded(this.componentRequest.getComponent());

        this.componentOperation.execute();

        this.enableComponentIfNeeded(this.componentRequest.getComponent(), initialState);
    }

    void disableComponentIfNeeded(ComponentWrapper component) throws AgentEnableOperationException {

        // A component that is already disabled, or cannot be restarted, is left untouched; only
        // enabled and restartable components are switched off here.
        if (!component.isEnabled()) {
            return;
        }
        if (!component.isRestartable()) {
            return;
        }

        LOGGER.debug("Your component must be disabled in order to change its configuration, disabling component: {}",
                component.getComponentId());
        component.enable(false);
    }

    void enableComponentIfNeeded(ComponentWrapper component, boolean wasEnabled) throws AgentEnableOperationException {

        if (!wasEnabled) {
            return;
        }

        // Example: enabled and restartable gives disable, operation, enable(true),
        // post-configuration; enabled but not restartable skips both toggles yet still runs
        // post-configuration; initially disabled runs the operation alone.
        if (component.isRestartable()) {
            LOGGER.info("Re-enabling component: {}", component.getComponentId());
            component.enable(true);
        }

        this.runComponentPostConfiguration(component);
    }

    private void runComponentPostConfiguration(ComponentWrapper component) {
        LOGGER.debug("Running post configurations for the component: {} ", component.getComponentId());
        // The switcher is passed together with its runtime class, not its declared type.
        PostConfigureInfo postConfigureInfo = new PostConfigureInfo(component.getComponentId(), component.toSwitcher(),
                component.toSwitcher().getClass());
        componentRequest.getPostConfigureRunner().run(postConfigureInfo);
    }

    protected ComponentManagerRequest getComponentRequest() {
        return componentRequest;
    }

    protected ComponentOperation getComponentOperation() {
        return componentOperation;
    }

    protected boolean isDisableRestartComponent() {
        return disableRestartComponent;
    }
}
