/*
 * Checked exception that only passes its message and cause to Exception through four constructors,
 * so callers must catch or declare it.
 */
package com.garletia.agent.services.administration.exception;

public class FieldOperationException extends Exception {

    public FieldOperationException() {
        super();
    }

    public FieldOperationException(String message) {
        super(message);
    }

    public FieldOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public FieldOperationException(Throwable cause) {
        super(cause);
    }

}
