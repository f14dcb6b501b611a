/*
 * A Guice module that makes three string-keyed maps available for injection: one for agent
 * services, one for internal message handlers and one for external message handlers. configure
 * binds the map objects themselves, so entries added later through the track methods are visible
 * to anything that was injected with one of the maps.
 */
package com.garletia.agent.configuration.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.garletia.agent.handlers.ExternalMessageHandler;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.MuleAgentService;

import java.util.HashMap;
import java.util.Map;

public class HierarchyModule extends AbstractModule
{
    private Map<String, MuleAgentService> services = new HashMap<>();
    private Map<String, InternalMessageHandler> internalHandlers = new HashMap<>();
    private Map<String, ExternalMessageHandler> externalHandlers = new HashMap<>();

    @Override
    protected void configure()
    {
        // The anonymous TypeLiteral subclass keeps the full generic type, so each of the three Map
        // bindings gets a distinct key.
        bind(Key.get(new TypeLiteral<Map<String, MuleAgentService>>() {})).toInstance(services);
        bind(Key.get(new TypeLiteral<Map<String, InternalMessageHandler>>() {})).toInstance(internalHandlers);
        bind(Key.get(new TypeLiteral<Map<String, ExternalMessageHandler>>() {})).toInstance(externalHandlers);
    }

    public void trackService(String key, MuleAgentService service)
    {
        // A second put with the same key replaces the earlier entry.
        services.put(key, service);
    }

    public void trackInternalHandler(String key, InternalMessageHandler handler)
    {
        internalHandlers.put(key, handler);
    }

    public void trackExternalHandler(String key, ExternalMessageHandler handler)
    {
        externalHandlers.put(key, handler);
    }
}
