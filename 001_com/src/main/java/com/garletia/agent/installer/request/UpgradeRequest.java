/*
 * Carries two agent versions: the one currently installed and the one to move to. The constructor
 * sets both, the setters can replace either later, and nothing here checks or compares the values.
 */
package com.garletia.agent.installer.request;

public class UpgradeRequest {
    private String baseAgentVersion;
    private String targetAgentVersion;

    public UpgradeRequest(String baseAgentVersion, String targetAgentVersion) {
        this.baseAgentVersion = baseAgentVersion;
        this.targetAgentVersion = targetAgentVersion;
    }

    public String getTargetAgentVersion() {
        return targetAgentVersion;
    }

    public void setTargetAgentVersion(String targetAgentVersion) {
        this.targetAgentVersion = targetAgentVersion;
    }

    public String getBaseAgentVersion() {
        return baseAgentVersion;
    }

    public void setBaseAgentVersion(String baseAgentVersion) {
        this.baseAgentVersion = baseAgentVersion;
    }
}
