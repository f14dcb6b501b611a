/*
 * Holds the parts of one ingestion endpoint as strings, with getters and no setters or constructor
 * in this class. IngestionConfiguration.toMap copies every getter into its flat map when an
 * endpoint is present. The port is kept as a String too, so no number parsing happens here.
 */
package com.garletia.agent.ubp.plugin.service.configuration;

public class Endpoint {

    private String protocol;
    private String environment;
    private String port;
    private String basePath;
    private String version;
    private String domain;
    private String url;

    public String getProtocol() {
        return protocol;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getPort() {
        return port;
    }

    public String getBasePath() {
        return basePath;
    }

    public String getVersion() {
        return version;
    }

    public String getDomain() {
        return domain;
    }

    public String getUrl() {
        return url;
    }
}
