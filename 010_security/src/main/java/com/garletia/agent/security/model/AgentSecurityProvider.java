/*
 * Identifies the provider a strategy reports; BCFIPS is also looked up as a provider name, and BC
 * is compared with a system property.
 */
package com.garletia.agent.security.model;

public enum AgentSecurityProvider {
    BCFIPS,
    BC,
    DEFAULT;
}
