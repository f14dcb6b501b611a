/*
 * Contract for opening and closing the agent's websocket connection to a server.
 */
package com.garletia.agent.transport.connections;

import com.garletia.agent.services.AdministrationService;

import java.net.URI;

public interface WSConnection {

    void connect(URI serverURI, AdministrationService administrationService);

    void close();

}
