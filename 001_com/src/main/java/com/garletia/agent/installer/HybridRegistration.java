/*
 * Holds an organization id, environment id and certificate stream given to the constructor,
 * offering getters but no setters, so they stay as constructed.
 */
package com.garletia.agent.installer;

import java.io.InputStream;

public class HybridRegistration {

    private String orgId;
    private String envId;
    private InputStream cert;

    public HybridRegistration(String orgId, String envId, InputStream cert) {
        this.orgId = orgId;
        this.envId = envId;
        this.cert = cert;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getEnvId() {
        return envId;
    }

    public InputStream getCert() {
        return cert;
    }
}
