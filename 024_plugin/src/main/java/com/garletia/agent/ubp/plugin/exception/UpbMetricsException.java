package com.garletia.agent.ubp.plugin.exception;

/**
 * Exception raised when something fails inside ubp metrics.
 */
public class UpbMetricsException extends RuntimeException {

    /**
     * Unchecked, so deployment callbacks can throw it without declaring it.
     */
    public UpbMetricsException(String message) {
        super(message);
    }
}
