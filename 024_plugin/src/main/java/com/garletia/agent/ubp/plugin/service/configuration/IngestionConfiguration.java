/*
 * Holds the ingestion client settings and flattens them, together with the agent's
 * SecurityConfiguration, into one map keyed by UbpPluginConstants names. toMap writes the type and
 * endpoint parts first, then store and certificate settings only when the protocol counts as
 * HTTPS, then proxy, then telemetry export settings. A later put replaces an earlier one with the
 * same key, which is how tls values override the security defaults, so the order of steps matters.
 * Nested objects such as Endpoint, TlsConfiguration, Proxy and RetryOnFailureConfiguration are
 * read only through their getters.
 */
package com.garletia.agent.ubp.plugin.service.configuration;

import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_ENDPOINT_BASE_PATH;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_ENDPOINT_DOMAIN;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_ENDPOINT_ENVIRONMENT;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_ENDPOINT_PORT;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_ENDPOINT_PROTOCOL;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_ENDPOINT_URL;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_ENDPOINT_VERSION;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_PROXY_HOST;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_PROXY_PORT;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_TLS_CA;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_TLS_CA_FILE;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_TLS_CERT;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_TLS_CERT_FILE;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_TLS_KEY;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_TLS_KEYSTORE_FILE;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_TLS_KEYSTORE_PASSWORD;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_TLS_KEY_FILE;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_TLS_TRUSTSTORE_FILE;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_TLS_TRUSTSTORE_PASSWORD;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.INGESTION_TYPE;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.TELEMETRY_METRICS_COMPRESSION;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.TELEMETRY_METRICS_EXPORT_INTERVAL;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.TELEMETRY_METRICS_RETRY_ON_FAILURE;
import static com.garletia.agent.ubp.plugin.utils.UbpPluginConstants.TELEMETRY_METRICS_SENDING_QUEUE;

import com.garletia.agent.configuration.common.SecurityConfiguration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The public fields and the getters expose the same values; toMap is the only method here that
 * combines them.
 */
public class IngestionConfiguration implements Serializable {
    public Endpoint endpoint;
    public String type;
    public String compression;
    public String exporterInterval;
    public String format;
    public TlsConfiguration tls;
    public String sendingQueue;
    public Proxy proxy;
    public RetryOnFailureConfiguration retryOnFailureConfiguration;

    /**
     * securityConfiguration is dereferenced only on the HTTPS branch, so it may be null when the
     * protocol is set to anything other than "HTTPS", but a null there with HTTPS throws
     * NullPointerException.
     */
    public Map<String, Object> toMap(SecurityConfiguration securityConfiguration) {
        Map<String, Object> configuration = new HashMap<>();
        // Put even when null: the key is then present with a null value, unlike the endpoint and
        // proxy keys, which are absent when their object is missing.
        configuration.put(INGESTION_TYPE, type);
        // With no endpoint all seven endpoint keys are left out of the map, not set to null.
        if (endpoint != null) {
            configuration.put(INGESTION_ENDPOINT_PROTOCOL, endpoint.getProtocol());
            configuration.put(INGESTION_ENDPOINT_ENVIRONMENT, endpoint.getEnvironment());
            configuration.put(INGESTION_ENDPOINT_DOMAIN, endpoint.getDomain());
            configuration.put(INGESTION_ENDPOINT_PORT, endpoint.getPort());
            configuration.put(INGESTION_ENDPOINT_BASE_PATH, endpoint.getBasePath());
            configuration.put(INGESTION_ENDPOINT_VERSION, endpoint.getVersion());
            configuration.put(INGESTION_ENDPOINT_URL, endpoint.getUrl());
        }
        // Traced cases: protocol "HTTP" skips every TLS key; a null endpoint or a null protocol
        // counts as HTTPS and takes this branch; "https" in lower case does not match.
        if (isHttps()) {
            // Defaults come from the agent-wide SecurityConfiguration first, so that the tls block
            // below can replace each of the four store settings one at a time.
            configuration.put(INGESTION_TLS_KEYSTORE_FILE, securityConfiguration.getKeyStoreFile());
            configuration.put(INGESTION_TLS_KEYSTORE_PASSWORD, securityConfiguration.getKeyStorePassword());
            configuration.put(INGESTION_TLS_TRUSTSTORE_FILE, securityConfiguration.getTrustStoreFile());
            configuration.put(INGESTION_TLS_TRUSTSTORE_PASSWORD, securityConfiguration.getKeyStorePassword());
            // Without a tls block only the four default store entries are written, and none of the
            // six CA, certificate or key entries.
            if (tls != null) {
                // A null field keeps the default already in the map; only non-null values
                // override, so a partial tls block mixes both sources.
                if (tls.getKeyStoreFile() != null) {
                    configuration.put(INGESTION_TLS_KEYSTORE_FILE, tls.getKeyStoreFile());
                }
                if (tls.getKeyStorePassword() != null) {
                    configuration.put(INGESTION_TLS_KEYSTORE_PASSWORD, tls.getKeyStorePassword());
                }
                if (tls.getTrustStoreFile() != null) {
                    configuration.put(INGESTION_TLS_TRUSTSTORE_FILE, tls.getTrustStoreFile());
                }
                if (tls.getTrustStorePassword() != null) {
                    configuration.put(INGESTION_TLS_TRUSTSTORE_PASSWORD, tls.getTrustStorePassword());
                }
                // These six entries are written whenever tls is present, so an unset field appears
                // as a key with a null value rather than being absent.
                configuration.put(INGESTION_TLS_CA_FILE, tls.getTlsCaFile());
                configuration.put(INGESTION_TLS_CA, tls.getTlsCa());
                configuration.put(INGESTION_TLS_CERT_FILE, tls.getTlsCertFile());
                configuration.put(INGESTION_TLS_CERT, tls.getTlsCert());
                configuration.put(INGESTION_TLS_KEY_FILE, tls.getTlsKeyFile());
                configuration.put(INGESTION_TLS_KEY, tls.getTlsKey());
            }
        }
        // Host and port both come from the proxy as strings; with no proxy neither key is written.
        if (proxy != null) {
            configuration.put(INGESTION_PROXY_HOST, proxy.getHost());
            configuration.put(INGESTION_PROXY_PORT, proxy.getPort());
        }

        // This key is a literal here rather than a UbpPluginConstants entry, so renaming it means
        // changing this line.
        configuration.put("telemetry.format", format);
        configuration.put(TELEMETRY_METRICS_EXPORT_INTERVAL, exporterInterval);
        configuration.put(TELEMETRY_METRICS_COMPRESSION, compression);
        // The retry settings go in as one nested Map under a single key, not as flattened dotted
        // keys, so readers of this entry get a Map value.
        if (retryOnFailureConfiguration != null) {
            configuration.put(TELEMETRY_METRICS_RETRY_ON_FAILURE, retryOnFailureConfiguration.asMap());
        }
        configuration.put(TELEMETRY_METRICS_SENDING_QUEUE, sendingQueue);
        return configuration;
    }

    /**
     * Null endpoint or null protocol both count as HTTPS; otherwise equals is case-sensitive, so
     * only exactly "HTTPS" returns true.
     */
    private boolean isHttps() {
        return endpoint == null
                || endpoint != null && (endpoint.getProtocol() == null
                || endpoint.getProtocol().equals("HTTPS"));
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public String getType() {
        return type;
    }

    public String getCompression() {
        return compression;
    }

    public String getExporterInterval() {
        return exporterInterval;
    }

    public String getFormat() {
        return format;
    }

    public TlsConfiguration getTls() {
        return tls;
    }

    public String getSendingQueue() {
        return sendingQueue;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public RetryOnFailureConfiguration getRetryOnFailureConfiguration() {
        return retryOnFailureConfiguration;
    }
}
