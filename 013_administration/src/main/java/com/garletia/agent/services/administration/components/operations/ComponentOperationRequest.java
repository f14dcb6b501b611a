/*
 * Carries one component operation's inputs: the wrapped component, the descriptor, Gson, a
 * field-name-to-value configuration, an optional application name and a restart-disabled flag.
 * Each request also creates its own executor, serialization-strategy and field-operation builders,
 * bound to the same component, descriptor and Gson, which the operation uses for every field. All
 * public constructors end in the six-argument private one. The raw-map form stores the given map,
 * while the typed-map forms copy its entries into a new map whose values are the
 * ApplicationConfiguration arrays.
 */
package com.garletia.agent.services.administration.components.operations;

import com.google.gson.Gson;
import com.garletia.agent.configuration.ApplicationConfiguration;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;
import com.garletia.agent.services.administration.components.operations.fields.FieldOperationBuilder;
import com.garletia.agent.services.administration.components.operations.fields.executors.ComponentFieldExecutorBuilder;
import com.garletia.agent.services.administration.components.serialization.ComponentSerializationStrategyBuilder;
import com.garletia.agent.services.administration.wrappers.ComponentWrapper;

import java.util.HashMap;
import java.util.Map;

public class ComponentOperationRequest {

    private ComponentWrapper component;
    private MuleAgentDescriptor descriptor;
    private Gson gson;
    private Map<String, Object> configuration;
    private String applicationName;
    private ComponentFieldExecutorBuilder fieldExecutorBuilder;
    private ComponentSerializationStrategyBuilder serializationStrategyBuilder;
    private FieldOperationBuilder fieldOperationBuilder;
    private boolean restartDisabled;

    private ComponentOperationRequest(ComponentWrapper component, Map<String, Object> fromConfiguration,
            MuleAgentDescriptor descriptor, Gson gson, String applicationName, boolean restartDisabled) {
        this.component = component;
        this.descriptor = descriptor;
        this.gson = gson;
        this.configuration = fromConfiguration;
        this.applicationName = applicationName;
        // These builders are made once here, so every field handled through this request reuses
        // the same instances.
        this.fieldExecutorBuilder = ComponentFieldExecutorBuilder.create(component, descriptor, gson);
        this.serializationStrategyBuilder = ComponentSerializationStrategyBuilder.create(component, descriptor, gson);
        this.fieldOperationBuilder = FieldOperationBuilder.create();
        this.restartDisabled = restartDisabled;
    }

    private ComponentOperationRequest(ComponentWrapper component, MuleAgentDescriptor descriptor, Gson gson,
            String applicationName, boolean disableRestart) {
        // Uses an empty map as a placeholder until the calling constructor assigns the mapped
        // configuration.
        this(component, new HashMap<String, Object>(), descriptor, gson, applicationName, disableRestart);
    }

    /**
     * Raw-map form: the caller's map is kept by reference, so later changes to it are seen by the
     * operation; the application name is null and restart is not disabled.
     */
    public ComponentOperationRequest(ComponentWrapper component, Map<String, Object> fromConfiguration,
            MuleAgentDescriptor descriptor, Gson gson) {
        this(component, fromConfiguration, descriptor, gson, null, false);
    }

    public ComponentOperationRequest(ComponentWrapper component, Map<String, ApplicationConfiguration[]> fromConfiguration,
            String applicationName, MuleAgentDescriptor descriptor, Gson gson, boolean disableRestart) {
        this(component, descriptor, gson, applicationName, disableRestart);
        // The delegated constructor first sets an empty map, so this assignment must follow it for
        // the mapped entries to replace that map.
        this.configuration = this.mapFieldValueToObject(fromConfiguration);
    }

    public ComponentOperationRequest(ComponentWrapper component, Map<String, ApplicationConfiguration[]> fromConfiguration,
            String applicationName, MuleAgentDescriptor descriptor, Gson gson) {
        // Defaults the restart flag to false.
        this(component, fromConfiguration, applicationName, descriptor, gson, false);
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

    public Map<String, Object> getConfiguration() {
        return configuration;
    }

    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Copies each key with its array value into a new HashMap, so later adding or removing keys in
     * the source does not affect the request, though the arrays themselves are shared. For
     * example, a source with two keys yields a two-entry map whose values are the same two array
     * objects, typed as Object. The result's iteration order is unspecified, and a null source
     * throws NullPointerException at keySet.
     */
    private Map<String, Object> mapFieldValueToObject(Map<String, ApplicationConfiguration[]> fromConfiguration) {

        Map<String, Object> mappedConfigurations = new HashMap<>();
        for (String fieldName : fromConfiguration.keySet()) {
            mappedConfigurations.put(fieldName, fromConfiguration.get(fieldName));
        }

        return mappedConfigurations;
    }

    public ComponentFieldExecutorBuilder getFieldExecutorBuilder() {
        return fieldExecutorBuilder;
    }

    public ComponentSerializationStrategyBuilder getSerializationStrategyBuilder() {
        return serializationStrategyBuilder;
    }

    public FieldOperationBuilder getFieldOperationBuilder() {
        return fieldOperationBuilder;
    }

    public boolean isRestartDisabled() {
        return restartDisabled;
    }

}
