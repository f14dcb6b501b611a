package com.garletia.agent.handlers;

/**
 * Marker of the handlers that the transports serve to the outside (bound by modules of their own).
 */
public interface ExternalMessageHandler {
}
