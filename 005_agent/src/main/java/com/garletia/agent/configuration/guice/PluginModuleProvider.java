/*
 * Supplies the plugin module by binding AgentServiceLifecycleManager and AgentTransportManager,
 * each to its own class, through the base provider's bindNamedSingleton helper.
 */
package com.garletia.agent.configuration.guice;

import com.google.inject.Binder;
import com.garletia.agent.AgentServiceLifecycleManager;
import com.garletia.agent.AgentTransportManager;

public class PluginModuleProvider extends BaseModuleProvider
{
    @Override
    protected void configureModule(Binder binder)
    {
        bindNamedSingleton(binder, AgentServiceLifecycleManager.class, AgentServiceLifecycleManager.class);
        bindNamedSingleton(binder, AgentTransportManager.class, AgentTransportManager.class);
    }
}
