/*
 * Holds ten optional @Configurable TLS strings in two groups: key and trust store files with their
 * passwords, and CA, certificate and private key each given as a file path or as inline content.
 * IngestionConfiguration.toMap uses the four store settings only where they are non-null, to
 * override the security defaults, and copies the six CA, certificate and key values as they are,
 * nulls included. No field is checked or combined inside this class.
 */
package com.garletia.agent.ubp.plugin.service.configuration;

import com.garletia.agent.configuration.Configurable;

public class TlsConfiguration {

    @Configurable
    private String keyStoreFile;
    @Configurable
    private String keyStorePassword;
    @Configurable
    private String trustStoreFile;
    @Configurable
    private String trustStorePassword;
    /**
     * Each of CA, certificate and key comes as a *File and inline pair; nothing here requires or
     * prevents setting both halves of a pair.
     */
    @Configurable
    private String tlsCaFile;
    @Configurable
    private String tlsCa;
    @Configurable
    private String tlsCertFile;
    @Configurable
    private String tlsCert;
    @Configurable
    private String tlsKeyFile;
    @Configurable
    private String tlsKey;

    public String getKeyStoreFile() {
        return keyStoreFile;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getTrustStoreFile() {
        return trustStoreFile;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public String getTlsCaFile() {
        return tlsCaFile;
    }

    public String getTlsCa() {
        return tlsCa;
    }

    public String getTlsCertFile() {
        return tlsCertFile;
    }

    public String getTlsCert() {
        return tlsCert;
    }

    public String getTlsKeyFile() {
        return tlsKeyFile;
    }

    public String getTlsKey() {
        return tlsKey;
    }
}
