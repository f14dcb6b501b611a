package com.garletia.mule.runtime.gw.api.agent;

import org.mule.runtime.api.healthcheck.HealthCheckValidator;

/**
 * Provides the current status of this Mule instance.
 *
 */

public interface HealthCheck {

    /**
     * Checks the mule instance status in order to know if it is going to receive traffic.
     * Rules are:
     *  - Once mule recognizes he is going to start the shutdown process then the health is false
     *  - If mule is in process of starting and if he was part of recovering due to a network partition then the health is false
     * @return health check
     */
    boolean isInstanceTrafficAllowed();

    /**
     * Checks if the mule application is healthy and is receiving traffic.
     * Rules are:
     *  - If the application is partitioned has health false.
     *  - If the application is being managed and the traffic is not allowed then has health false
     * @return health check
     */
    boolean isApplicationTrafficAllowed(String applicationName);

    /**
     * Retrieves the health check validator for the mule application.
     * @return health check validation.
     */
    HealthCheckValidator getValidator(String applicationName);
}
