/*
 * Runs one component operation with the component temporarily taken offline. execute records
 * whether the component was enabled, disables it when it is enabled and restartable, and runs the
 * operation. A finally block then restores the component and runs its post-configuration. The
 * disableRestartComponent flag, fixed at construction, skips the disable step and the whole
 * restore step, post-configuration included.
 */
package com.garletia.agent.services.administration.components;

import com.garletia.agent.configuration.postconfigure.PostConfigureInfo;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.exception.ComponentOperationException;
import com.garletia.agent.services.administration.components.operations.ComponentOperation;
import com.garletia.agent.services.administration.wrappers.ComponentWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ComponentManager
{

    private static final Logger LOGGER = LogManager.getLogger(ComponentManager.class);


    private ComponentManagerRequest componentRequest;
    private ComponentOperation componentOperation;

    /**
     * When true, the component is neither disabled before the operation
     * nor re-enabled after it.
     */
    private boolean disableRestartComponent;


    protected ComponentManager(ComponentManagerRequest componentRequest, ComponentOperation componentOperation,
                               boolean disableRestartComponent)
    {
        this.componentRequest = componentRequest;
        this.componentOperation = componentOperation;
        this.disableRestartComponent = disableRestartComponent;
    }


    public void execute() throws AgentEnableOperationException, ComponentOperationException, NoSuchFieldException
    {
        // Captured before disabling, because disableComponentIfNeeded changes isEnabled; the
        // restore step decides from this earlier value, not from the component's state after the
        // operation.
        boolean initialState = componentRequest.getComponent().isEnabled();

        disableComponentIfNeeded(componentRequest.getComponent());
        // The component gets its initial state back whether the operation succeeds or throws.
        try
        {
            componentOperation.execute();
        }
        finally
        {
            enableComponentIfNeeded(componentRequest.getComponent(), initialState);
        }
    }


    /**
     * Leaves the component untouched when the flag is set, when it is already disabled, or when it
     * is not restartable, so a non-restartable component stays enabled while the operation runs.
     */
    void disableComponentIfNeeded(ComponentWrapper component) throws AgentEnableOperationException
    {
        // Fast drop
        if (isDisableRestartComponent()) return;
        if (!component.isEnabled()) return;
        if (!component.isRestartable()) return;

        LOGGER.debug(
                "Your component must be disabled in order to change its configuration, disabling component: {}",
                component.getComponentId()
        );
        component.enable(false);
    }

    /**
     * Acts only if the component was enabled before execute. A non-restartable component was never
     * disabled, so only its post-configuration runs. A restartable one is enabled first and then
     * post-configured.
     */
    void enableComponentIfNeeded(ComponentWrapper component, boolean wasEnabled) throws AgentEnableOperationException
    {
        // Fast drop
        if (isDisableRestartComponent()) return;
        if (!wasEnabled) return;

        if (component.isRestartable())
        {
            LOGGER.debug("Re-enabling component: {}", component.getComponentId());
            component.enable(true);
        }
        runComponentPostConfiguration(component);
    }

    private void runComponentPostConfiguration(ComponentWrapper component)
    {
        LOGGER.debug("Running post configurations for the component: {} ", component.getComponentId());

        // The post-configuration info carries the component id, its switcher object and that
        // object's runtime class; the runner comes from the request.
        PostConfigureInfo postConfigureInfo = new PostConfigureInfo(
                component.getComponentId(),
                component.toSwitcher(),
                component.toSwitcher().getClass()
        );
        componentRequest.getPostConfigureRunner().run(postConfigureInfo);
    }

    protected ComponentManagerRequest getComponentRequest()
    {
        return componentRequest;
    }

    protected ComponentOperation getComponentOperation()
    {
        return componentOperation;
    }

    protected boolean isDisableRestartComponent()
    {
        return disableRestartComponent;
    }
}
