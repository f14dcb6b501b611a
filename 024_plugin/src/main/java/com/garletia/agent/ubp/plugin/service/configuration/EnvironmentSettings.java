/*
 * Decides once, when the class is first loaded, which deployment type the process runs under, and
 * answers whether that type is HYBRID.
 */
package com.garletia.agent.ubp.plugin.service.configuration;

import com.garletia.agent.ubp.plugin.service.DeploymentType;

public class EnvironmentSettings {

    /**
     * Fixed during static initialization, so later changes to the system property or environment
     * variable are not seen. The two string constants below are compile-time constants and are
     * inlined, which is why they are usable here although declared after this field.
     */
    private static final DeploymentType DEPLOYMENT_TYPE = resolveDeploymentType();
    public static final String PROPERTY_CLOUDHUB_ORG_ID = "csorganization.id";
    private static final String RTF_ORG_ID_ENV_VAR = "ORG_ID";

    /**
     * The system property is checked before the environment variable, so with both set the result
     * is CLOUDHUB; with neither set it falls through to HYBRID.
     */
    private static DeploymentType resolveDeploymentType() {
        if (System.getProperty(PROPERTY_CLOUDHUB_ORG_ID) != null) {
            return DeploymentType.CLOUDHUB;
        }

        if (System.getenv(RTF_ORG_ID_ENV_VAR) != null) {
            return DeploymentType.RTF;
        }

        return DeploymentType.HYBRID;
    }

    public static boolean isHybrid() {
        return DEPLOYMENT_TYPE.equals(DeploymentType.HYBRID);
    }
}
