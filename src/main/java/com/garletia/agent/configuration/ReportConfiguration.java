package com.garletia.agent.configuration;

/**
 * A component whose configuration changes are reported to the configuration notification handlers.
 */
public interface ReportConfiguration {
}
