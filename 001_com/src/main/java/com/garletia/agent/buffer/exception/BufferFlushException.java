/*
 * Unchecked buffer exception for flush failures, so callers can catch either BufferException or
 * this narrower case.
 */
package com.garletia.agent.buffer.exception;

public class BufferFlushException extends BufferException {

    public BufferFlushException(String message) {
        super(message);
    }

    public BufferFlushException(String message, Throwable originalCause) {
        super(message, originalCause);
    }

}
