/*
 * Holds the reply to an upgrade call: new client credentials, service URLs and an optional CA
 * certificate. The URL accessors are named getUrls and setUrls although the field is
 * environmentUrls. Any mapping done by field name, as Gson does, therefore uses the key
 * environmentUrls.
 */
package com.garletia.agent.installer.response;

public class UpgradeResponse {
    private String clientId;
    private String clientSecret;
    /**
     * Unlike in RegistrationResponse there is no default instance, so getUrls returns null until
     * the field is set.
     */
    private EnvironmentUrls environmentUrls;
    private String caCertificate;

    public UpgradeResponse() {

    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public EnvironmentUrls getUrls() {
        return environmentUrls;
    }

    public void setUrls(EnvironmentUrls environmentUrls) {
        this.environmentUrls = environmentUrls;
    }

    public String getCaCertificate() {
        return caCertificate;
    }

    public void setCaCertificate(String caCertificate) {
        this.caCertificate = caCertificate;
    }

    /**
     * Masks clientSecret, and calls toString on environmentUrls, printing null when urls are unset.
     */
    @Override
    public String toString() {
        return "UpgradeResponse{" +
                "clientId='" + clientId + '\'' +
                ", clientSecret='*******************'" +
                ", urls='" + String.valueOf(environmentUrls) + '\'' +
                '}';
    }
}
