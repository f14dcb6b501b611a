/*
 * Holds the service URLs that a registration or upgrade reply supplies, as plain mutable strings.
 * Gson can fill it through the no-arg constructor from a JSON object whose keys match the field
 * names. RegistrationResponse starts with an empty instance of it.
 */
package com.garletia.agent.installer.response;

public class EnvironmentUrls {
    private String analyticsUrl;
    private String mcmWebsocketUrl;
    private String coreServicesUrl;
    private String authProxyUrl;
    private String anypointBaseUrl;

    public EnvironmentUrls() {
    }

    /**
     * The parameters come in a different order from the field declarations: core services first,
     * then analytics, websocket, auth proxy and base URL. Callers must match this order, since all
     * five are strings and a swap will still compile.
     */
    public EnvironmentUrls(String coreServicesUrl, String analyticsUrl, String mcmWebsocketUrl, String authProxyUrl, String anypointBaseUrl) {
        this.coreServicesUrl = coreServicesUrl;
        this.analyticsUrl = analyticsUrl;
        this.mcmWebsocketUrl = mcmWebsocketUrl;
        this.authProxyUrl = authProxyUrl;
        this.anypointBaseUrl = anypointBaseUrl;
    }

    public String getCoreServicesUrl() {
        return coreServicesUrl;
    }

    public void setCoreServicesUrl(String coreServicesUrl) {
        this.coreServicesUrl = coreServicesUrl;
    }

    public String getAnalyticsUrl() {
        return analyticsUrl;
    }

    public void setAnalyticsUrl(String analyticsUrl) {
        this.analyticsUrl = analyticsUrl;
    }

    public String getAuthProxyUrl() {
        return authProxyUrl;
    }

    public void setAuthProxyUrl(String authProxyUrl) {
        this.authProxyUrl = authProxyUrl;
    }

    public String getMcmWebsocketUrl() {
        return this.mcmWebsocketUrl;
    }

    public void setMcmWebsocketUrl(String mcmWebsocketUrl) {
        this.mcmWebsocketUrl = mcmWebsocketUrl;
    }

    public String getAnypointBaseUrl() {
        return anypointBaseUrl;
    }

    public void setAnypointBaseUrl(String anypointBaseUrl) {
        this.anypointBaseUrl = anypointBaseUrl;
    }

    @Override
    public String toString() {
        return "EnvironmentUrls{" +
            ", coreServicesUrl='" + coreServicesUrl + '\'' +
            ", analyticsUrl='" + analyticsUrl + '\'' +
            ", mcmWebsocketUrl='" + mcmWebsocketUrl + '\'' +
            ", anypointBaseUrl='" + anypointBaseUrl + '\'' +
            ", authProxyUrl='" + authProxyUrl + '\'' +
            ", anypointBaseUrl='" + anypointBaseUrl + '\'' +
            '}';
    }
}
