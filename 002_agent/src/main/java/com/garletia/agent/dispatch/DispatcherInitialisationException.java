package com.garletia.agent.dispatch;

import javax.servlet.ServletException;

/**
 * Raised when a dispatcher cannot be initialised.
 */
public class DispatcherInitialisationException extends Exception {

    public DispatcherInitialisationException(ServletException e) {
        super(e);
    }

}
