package com.garletia.agent.handlers;

import com.garletia.agent.services.Switcher;

/**
 * The handlers that the transports serve to the outside (bound by modules of their own).
 */
public interface ExternalMessageHandler extends Switcher {
}
