/*
 * Holds a proxy host and port as @Configurable strings; IngestionConfiguration.toMap copies both
 * when a proxy is set.
 */
package com.garletia.agent.ubp.plugin.service.configuration;

import com.garletia.agent.configuration.Configurable;

public class Proxy {
    @Configurable
    private String host;
    @Configurable
    private String port;

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }
}
