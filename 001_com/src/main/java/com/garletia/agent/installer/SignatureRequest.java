/*
 * Mutable bean carrying a Mule version, gateway version, Mule label, environment and signature
 * request string, each read and written through its own getter and setter, with no validation.
 */
package com.garletia.agent.installer;

public class SignatureRequest {

    private String muleVersion;
    private String gatewayVersion;
    private String muleLabel;
    private String environment;
    /**
     * Shares its name with the class but is a plain string; like the other four fields it stays
     * null until its setter is called.
     */
    private String signatureRequest;

    public String getMuleVersion() {
        return muleVersion;
    }

    public void setMuleVersion(String muleVersion) {
        this.muleVersion = muleVersion;
    }

    public String getGatewayVersion() {
        return gatewayVersion;
    }

    public void setGatewayVersion(String gatewayVersion) {
        this.gatewayVersion = gatewayVersion;
    }

    public String getMuleLabel() {
        return muleLabel;
    }

    public void setMuleLabel(String muleLabel) {
        this.muleLabel = muleLabel;
    }

    public String getSignatureRequest() {
        return signatureRequest;
    }

    public void setSignatureRequest(String signatureRequest) {
        this.signatureRequest = signatureRequest;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }
}
