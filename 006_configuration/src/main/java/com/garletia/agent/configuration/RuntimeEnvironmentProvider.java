/*
 * Supplies the runtime environments the agent considers itself running on.
 */
package com.garletia.agent.configuration;

import com.garletia.agent.domain.RuntimeEnvironment;

public interface RuntimeEnvironmentProvider {
    RuntimeEnvironment[] getRuntimeEnvironment();
}
