/*
 * Checked exception that only passes its message and cause to Exception through four constructors,
 * so callers must catch or declare it.
 */
package com.garletia.agent.services.administration.exception;

public class FieldExecutorException extends Exception {

    public FieldExecutorException() {
        super();
    }

    public FieldExecutorException(String message) {
        super(message);
    }

    public FieldExecutorException(String message, Throwable cause) {
        super(message, cause);
    }

    public FieldExecutorException(Throwable cause) {
        super(cause);
    }

}
