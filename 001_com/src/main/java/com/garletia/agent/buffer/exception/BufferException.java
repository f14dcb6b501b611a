/*
 * Unchecked exception for buffer failures, carrying a message and optionally the underlying cause.
 */
package com.garletia.agent.buffer.exception;

public class BufferException extends RuntimeException {

    public BufferException(String message) {
        super(message);
    }

    public BufferException(String message, Throwable originalCause) {
        super(message, originalCause);
    }

}
