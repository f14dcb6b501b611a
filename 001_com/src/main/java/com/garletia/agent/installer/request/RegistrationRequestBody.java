/*
 * Holds the fields of one registration call and is serialized by Gson field by field into the JSON
 * request body, so the field names become the JSON keys. RegistrationRequestBodyBuilder fills
 * every field except environment.
 */
package com.garletia.agent.installer.request;

/**
 * Represents a single sign request
 */
public class RegistrationRequestBody {

    private String muleVersion;
    private String gatewayVersion;
    private String muleLabel;
    /**
     * The builder never sets this field. With default Gson settings, a null field is left out of
     * the JSON.
     */
    private String environment;
    /**
     * Holds the PEM text of the certification request produced by the builder.
     */
    private String signatureRequest; //csr
    private String agentVersion;


    public RegistrationRequestBody() {
    }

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

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }
}
