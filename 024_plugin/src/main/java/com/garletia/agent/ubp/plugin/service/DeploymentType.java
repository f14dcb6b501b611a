/*
 * Enumerates three deployment kinds: CLOUDHUB, HYBRID and RTF.
 */
package com.garletia.agent.ubp.plugin.service;

public enum DeploymentType
{
    CLOUDHUB, HYBRID, RTF
}
