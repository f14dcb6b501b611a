/*
 * Holds what one component change needs: the component wrapped for field access and enable
 * control, the descriptor, the Gson instance and the post-configuration runner, plus a fresh
 * operation builder. The manager builder and the manager read these through getters, so the
 * operation and the post-configuration step share a single instance.
 */
package com.garletia.agent.services.administration.components;

import com.google.gson.Gson;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;
import com.garletia.agent.configuration.postconfigure.PostConfigureRunner;
import com.garletia.agent.services.Switcher;
import com.garletia.agent.services.administration.components.operations.ComponentOperationBuilder;
import com.garletia.agent.services.administration.wrappers.ComponentWrapper;

public class ComponentManagerRequest {

    private ComponentWrapper component;
    private MuleAgentDescriptor descriptor;
    private Gson gson;
    private PostConfigureRunner postConfigureRunner;

    private ComponentOperationBuilder operationBuilder;

    public ComponentManagerRequest(Switcher component, MuleAgentDescriptor descriptor, Gson gson,
            PostConfigureRunner postConfigureRunner) {
        this.component = ComponentWrapper.create(component);
        this.descriptor = descriptor;
        this.gson = gson;
        this.postConfigureRunner = postConfigureRunner;
        // One operation builder per request; every build*Operation call on the manager builder
        // reuses and overwrites it.
        this.operationBuilder = ComponentOperationBuilder.create();
    }

    public ComponentWrapper getComponent() {
        return component;
    }

    public MuleAgentDescriptor getDescriptor() {
        return descriptor;
    }

    public Gson getGson() {
        return gson;
    }

    public PostConfigureRunner getPostConfigureRunner() {
        return postConfigureRunner;
    }

    public ComponentOperationBuilder getOperationBuilder() {
        return operationBuilder;
    }

}
