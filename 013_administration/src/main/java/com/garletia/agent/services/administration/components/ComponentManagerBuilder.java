/*
 * Assembles a ComponentManager step by step. from wraps the target component and its collaborators
 * in a request, and an optional disableRestart sets a flag. One of the build*Operation methods
 * then turns a configuration map plus an operation kind (replace, update or delete) into the
 * component operation that build hands to the manager. Each build*Operation call replaces any
 * operation set earlier, so the last one before build wins. The typed-map overloads carry an
 * application name and the restart flag into the operation request; the raw-map overloads do not.
 */
package com.garletia.agent.services.administration.components;

import com.google.gson.Gson;
import com.garletia.agent.configuration.ApplicationConfiguration;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;
import com.garletia.agent.configuration.postconfigure.PostConfigureRunner;
import com.garletia.agent.services.Switcher;
import com.garletia.agent.services.administration.components.operations.ComponentOperation;
import com.garletia.agent.services.administration.components.operations.ComponentOperationRequest;
import com.garletia.agent.services.administration.components.operations.fields.FieldOperation;

import java.util.Map;

public class ComponentManagerBuilder {

    private ComponentManagerRequest componentRequest;
    private ComponentOperation componentOperation;
    private boolean disableRestartComponent = false;

    /**
     * Starts with no request, so from must come before any build*Operation call; otherwise those
     * calls reach a null request.
     */
    private ComponentManagerBuilder() {
    }

    private ComponentManagerBuilder(Switcher component, MuleAgentDescriptor descriptor, Gson gson,
            PostConfigureRunner postConfigureRunner) {
        this.componentRequest = new ComponentManagerRequest(component, descriptor, gson, postConfigureRunner);
    }

    public static ComponentManagerBuilder create() {
        return new ComponentManagerBuilder();
    }

    /**
     * Returns a new builder rather than filling this one, so a flag set by disableRestart on the
     * receiver is not carried over; call disableRestart on the builder that from returns.
     */
    public ComponentManagerBuilder from(Switcher component, MuleAgentDescriptor descriptor, Gson gson,
            PostConfigureRunner postConfigureRunner) {
        return new ComponentManagerBuilder(component, descriptor, gson, postConfigureRunner);
    }

    /**
     * The flag reaches the operation only through the typed-map overloads, so it must be set
     * before one of them is called.
     */
    public ComponentManagerBuilder disableRestart() {
        this.disableRestartComponent = true;
        return this;
    }

    /**
     * Both change overloads delegate: the raw-map form replaces the component's fields, while the
     * typed-map form updates them.
     */
    public ComponentManagerBuilder buildChangeOperation(Map fromConfiguration) {
        return this.buildReplaceOperation(fromConfiguration);
    }

    public ComponentManagerBuilder buildChangeOperation(Map<String, ApplicationConfiguration[]> fromConfiguration,
            String applicationName) {
        return this.buildUpdateOperation(fromConfiguration, applicationName);
    }

    public ComponentManagerBuilder buildReplaceOperation(Map fromConfiguration) {
        ComponentOperationRequest request = this.buildOperationRequest(fromConfiguration);

        // The operation builder belongs to the request and is reused, so from resets its kind and
        // request each time before build.
        componentOperation = this.componentRequest.getOperationBuilder().from(FieldOperation.REPLACE, request).build();
        return this;
    }

    public ComponentManagerBuilder buildReplaceOperation(Map<String, ApplicationConfiguration[]> fromConfiguration,
            String applicationName) {
        ComponentOperationRequest request = this.buildOperationRequest(fromConfiguration, applicationName);

        componentOperation = this.componentRequest.getOperationBuilder().from(FieldOperation.REPLACE, request).build();
        return this;
    }

    public ComponentManagerBuilder buildUpdateOperation(Map fromConfiguration) {
        ComponentOperationRequest request = this.buildOperationRequest(fromConfiguration);

        componentOperation = this.componentRequest.getOperationBuilder().from(FieldOperation.UPDATE, request).build();
        return this;
    }

    public ComponentManagerBuilder buildUpdateOperation(Map<String, ApplicationConfiguration[]> fromConfiguration,
            String applicationName) {
        ComponentOperationRequest request = this.buildOperationRequest(fromConfiguration, applicationName);

        componentOperation = this.componentRequest.getOperationBuilder().from(FieldOperation.UPDATE, request).build();
        return this;
    }

    /**
     * Delete exists only in the raw-map form, so it never carries an application name or the
     * restart flag.
     */
    public ComponentManagerBuilder buildDeleteOperation(Map fromConfiguration) {
        ComponentOperationRequest request = this.buildOperationRequest(fromConfiguration);

        componentOperation = this.componentRequest.getOperationBuilder().from(FieldOperation.DELETE, request).build();
        return this;
    }

    /**
     * Raw-map requests get a null application name and restart not disabled, whatever this
     * builder's flag says.
     */
    private ComponentOperationRequest buildOperationRequest(Map fromConfiguration) {
        return new ComponentOperationRequest(componentRequest.getComponent(), fromConfiguration,
                componentRequest.getDescriptor(), componentRequest.getGson());
    }

    private ComponentOperationRequest buildOperationRequest(Map<String, ApplicationConfiguration[]> fromConfiguration,
            String applicationName) {
        return new ComponentOperationRequest(componentRequest.getComponent(), fromConfiguration, applicationName,
                componentRequest.getDescriptor(), componentRequest.getGson(), disableRestartComponent);
    }

    /**
     * If no build*Operation method was called, the manager receives a null operation.
     */
    public ComponentManager build() {
        return new ComponentManager(componentRequest, componentOperation, disableRestartComponent);
    }

    ComponentManagerRequest getComponentRequest() {
        return componentRequest;
    }

    ComponentOperation getComponentOperation() {
        return componentOperation;
    }

    boolean isDisableRestartComponent() {
        return disableRestartComponent;
    }

}
