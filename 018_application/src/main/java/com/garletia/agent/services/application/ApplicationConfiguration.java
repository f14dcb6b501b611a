/*
 * Mutable bean for one application's settings: its name, an asset id and its flow configurations,
 * each read and replaced through a getter and setter.
 */
package com.garletia.agent.services.application;

public class ApplicationConfiguration implements com.garletia.agent.configuration.ApplicationConfiguration {

    private String applicationName;
    /**
     * The empty array default lets callers loop over the flows before any setter runs.
     */
    private FlowConfiguration[] flowConfigurations = new FlowConfiguration[0];

    private String assetId;
    private String test;

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public FlowConfiguration[] getFlowConfigurations() {
        return flowConfigurations;
    }

    public void setFlowConfigurations(FlowConfiguration[] flowConfigurations) {
        // Keeps the caller's array itself, so later edits to it show through the getter.
        this.flowConfigurations = flowConfigurations;
    }

    public String getTest() {
        return test;
    }
}
