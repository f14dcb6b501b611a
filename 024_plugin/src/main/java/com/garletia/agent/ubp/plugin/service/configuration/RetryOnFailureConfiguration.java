/*
 * Keeps the three retry settings and turns them into a small map with snake_case keys, which
 * IngestionConfiguration nests under its retry-on-failure entry.
 */
package com.garletia.agent.ubp.plugin.service.configuration;

import com.garletia.agent.configuration.Configurable;

import java.util.HashMap;
import java.util.Map;

public class RetryOnFailureConfiguration {

    public static final String INITIAL_BACKOFF_KEY = "initial_backoff";
    public static final String MAX_ATTEMPTS_KEY = "max_attempts";
    public static final String BACKOFF_MULTIPLIER_KEY = "backoff_multiplier";
    @Configurable
    private String initialBackoff;
    @Configurable
    private Integer maxAttempts;
    /**
     * Integer, so only whole multipliers such as 2 can be held; initialBackoff, by contrast, is a
     * String passed on without parsing.
     */
    @Configurable
    private Integer backOffMultiplier;

    public String getInitialBackoff() {
        return initialBackoff;
    }

    public Integer getMaxAttempts() {
        return maxAttempts;
    }

    public Integer getBackOffMultiplier() {
        return backOffMultiplier;
    }

    /**
     * Always contains all three keys, with null values for unset fields, and is a new map on each
     * call.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(INITIAL_BACKOFF_KEY, initialBackoff);
        map.put(MAX_ATTEMPTS_KEY, maxAttempts);
        map.put(BACKOFF_MULTIPLIER_KEY, backOffMultiplier);
        return map;
    }
}
