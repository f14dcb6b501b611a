/*
 * Holds the result of registering an agent, filled in one of two ways. Either Gson parses a JSON
 * reply into the id, secret, certificate and URL fields, or the legacy path in
 * HybridRegistrationRequest sets the ids from headers and keeps the reply body as a certificate
 * stream. The two stream getters hide that difference by handing back either the kept stream or a
 * fresh stream built from the certificate text. legacyRegistration records which path filled the
 * object.
 */
package com.garletia.agent.installer.response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class RegistrationResponse {

    private String clientId;
    private String clientSecret;
    private String certificate;
    private String caCertificate;
    /**
     * Starts as an empty instance, so getEnvironmentUrls is non-null even when the JSON lacks it,
     * unless setEnvironmentUrls is later given null.
     */
    private EnvironmentUrls environmentUrls = new EnvironmentUrls();
    private String envId;
    private String orgId;
    private boolean legacyRegistration = false;
    /**
     * Set only on the legacy path. The stream is handed out as is, so it can be read only once,
     * and whoever reads it must close it.
     */
    private InputStream certificateIS;

    public RegistrationResponse() {
    }

    public RegistrationResponse(String clientId, String clientSecret, String certificate) {
        this(clientId, clientSecret, certificate, null);
    }

    public RegistrationResponse(String clientId, String clientSecret, String certificate, String caCertificate) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.certificate = certificate;
        this.caCertificate = caCertificate;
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

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getEnvId() {
        return envId;
    }

    public void setEnvId(String envId) {
        this.envId = envId;
    }

    public String getOrgId() {
        return orgId;
    }

    public boolean isLegacyRegistration() {
        return legacyRegistration;
    }

    public void setLegacyRegistration(boolean legacyRegistration) {
        this.legacyRegistration = legacyRegistration;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public EnvironmentUrls getEnvironmentUrls() {
        return environmentUrls;
    }

    public InputStream getCertificateIS() {
        return certificateIS;
    }

    public void setCertificateIS(InputStream certificateIS) {
        this.certificateIS = certificateIS;
    }

    public void setEnvironmentUrls(EnvironmentUrls environmentUrls) {
        this.environmentUrls = environmentUrls;
    }

    public String getCaCertificate() {
        return caCertificate;
    }

    public void setCaCertificate(String caCertificate) {
        this.caCertificate = caCertificate;
    }

    /**
     * After a JSON reply certificateIS is null, so the certificate string is encoded as UTF-8
     * bytes into a new stream. If neither is set, getBytes on the null string throws
     * NullPointerException.
     */
    public InputStream getCertificateISorElseBuild() {
        return getCertificateIS() != null ? getCertificateIS() : buildAgentCertificateInputStream();
    }

    /**
     * Returns null instead of throwing when no CA certificate came back, so callers must check the
     * result.
     */
    public InputStream getNullableCaCertificateIS() {
        return getCaCertificate() != null ? buildCACertificateInputStream() : null;
    }

    private ByteArrayInputStream buildCACertificateInputStream() {
        return new ByteArrayInputStream(getCaCertificate().getBytes(StandardCharsets.UTF_8));
    }

    private ByteArrayInputStream buildAgentCertificateInputStream() {
        return new ByteArrayInputStream(getCertificate().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return "RegistrationResponse{" +
            "clientId='" + clientId + '\'' +
            ", clientSecret='*******************'" +
            ", certificate='" + certificate + '\'' +
            ", environmentUrls=" + environmentUrls +
            ", envId='" + envId + '\'' +
            ", orgId='" + orgId + '\'' +
            ", legacyRegistration=" + legacyRegistration +
            '}';
    }
}
