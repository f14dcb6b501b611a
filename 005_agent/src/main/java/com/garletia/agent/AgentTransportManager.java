/*
 * Manages the agent transports through the Mule lifecycle and narrows the list at each early
 * phase. initialise keeps only enabled transports that initialised. start keeps only those that
 * then started. enableIncomingRequests, stop and dispose act on this survivor list, so what they
 * reach depends on initialise and start having run first. A failure is logged for each transport
 * instead of being thrown, and the loop moves on to the next transport.
 */
package com.garletia.agent;

import com.garletia.agent.exception.AgentException;
import com.garletia.agent.exception.AgentInitializationException;
import com.garletia.agent.exception.AgentStartException;
import com.garletia.agent.exception.AgentStopException;
import com.garletia.agent.transport.AgentTransport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.core.api.lifecycle.StartException;
import org.mule.runtime.core.api.lifecycle.StopException;

@Named("agent.transport.manager")
@Singleton
public class AgentTransportManager implements Lifecycle
{
    private static final Logger LOGGER = LogManager.getLogger(AgentTransportManager.class);

    /**
     * Replaced wholesale by initialise and by start with the transports that passed that phase.
     */
    List<AgentTransport<?, ?>> clients;

    @Inject
    public AgentTransportManager(Set<AgentTransport<?, ?>> clients)
    {
        this.clients = new ArrayList<>(clients);
    }

    public void initialise() throws InitialisationException
    {
        List<AgentTransport<?, ?>> initialisedClients = new ArrayList<>();
        for (AgentTransport<?, ?> client : this.clients)
        {
            try
            {
                // A disabled transport is dropped from the list here, so it is never started,
                // stopped or disposed later.
                if (!client.isEnabled())
                {
                    LOGGER.info("Skipping initialization of transport " + client.getClass().getSimpleName());
                    continue;
                }

                LOGGER.info("Initializing transport: " + client.getClass().getSimpleName());
                client.initialise();
                initialisedClients.add(client);
                LOGGER.info(client.getClass().getSimpleName() + " initialised");
            }
            catch (AgentInitializationException e)
            {
                // A transport that fails to initialise is disposed at once and left out of the new
                // list, so the later dispose pass never reaches it a second time.
                client.dispose();
                LOGGER.error("Could not initialise the transport: " + client.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
        // The list is swapped only after the loop, so iterating this.clients above is not
        // disturbed.
        this.clients = initialisedClients;
    }

    public void start() throws StartException
    {
        List<AgentTransport<?, ?>> startedTransports = new ArrayList<>();
        for (AgentTransport<?, ?> client : this.clients)
        {
            try
            {
                client.start();
                LOGGER.info(client.getClass().getSimpleName() + " started");
                startedTransports.add(client);
            }
            catch (AgentStartException e)
            {
                LOGGER.error("Could not start the transport: " + client.getClass().getSimpleName() + ": " + e.getMessage());
                try
                {
                    // A transport that fails to start is torn down right away and dropped; if its
                    // stop throws, its dispose call is skipped.
                    client.stop();
                    client.dispose();
                }
                catch (AgentStopException stopException)
                {
                    LOGGER.error("Could not stop the transport: " + client.getClass().getSimpleName() + " after start. There are probably leaks");
                }
            }
        }
        this.clients = startedTransports;
    }

    public void enableIncomingRequests()
    {
        for (final AgentTransport<?, ?> transport : clients)
        {
            LOGGER.debug("Enabling incoming requests for transport: {}.", transport);
            try
            {
                // Failures are logged for each transport, so one transport that cannot accept
                // requests does not block the rest.
                if (transport.isEnabled())
                {
                    transport.enableIncomingRequests();
                }
            }
            catch (AgentException e)
            {
                LOGGER.error("Could not enable incoming requests for transport: " + transport.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }

    public void stop() throws StopException
    {
        // The list is not narrowed here, so a later dispose still reaches every started transport,
        // including any whose stop failed.
        for (AgentTransport<?, ?> client : this.clients)
        {
            try
            {
                client.stop();
                LOGGER.info(client.getClass().getSimpleName() + " stopped");
            }
            catch (AgentStopException e)
            {
                LOGGER.error("Could not stop the Transport: " + client.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }

    public void dispose()
    {
        for (AgentTransport<?, ?> client : this.clients)
        {
            LOGGER.info(client.getClass().getSimpleName() + " disposed");
            // No exception is caught in this loop, unlike in the other phases.
            client.dispose();
        }
    }
}
