/*
 * Wires the agent's internal handlers into Guice: configureModule pairs each internal handler
 * class with the InternalMessageHandler type for the message it handles, so that the handler can
 * be injected by message type. It also adds the configuration handler to a multibound set and
 * assigns the buffer factory implementation, with each binding made through helpers inherited from
 * BaseModuleProvider.
 */
package com.garletia.agent.handlers.internal.configuration.guice;

import com.google.inject.Binder;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.garletia.agent.buffer.BufferFactory;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.domain.action.ServerAction;
import com.garletia.agent.domain.cluster.ClusterMembershipChangeNotification;
import com.garletia.agent.domain.cluster.PrimaryNodeNotification;
import com.garletia.agent.domain.deployment.ApplicationMuleDeploymentNotification;
import com.garletia.agent.domain.deployment.DomainMuleDeploymentNotification;
import com.garletia.agent.domain.flows.FlowStatusNotification;
import com.garletia.agent.domain.scheduler.SchedulerNotification;
import com.garletia.agent.domain.switcher.ConfigurationNotification;
import com.garletia.agent.domain.tracking.AgentTrackingNotification;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.handlers.internal.InternalActionStatusHandler;
import com.garletia.agent.handlers.internal.InternalApplicationDeploymentNotificationHandler;
import com.garletia.agent.handlers.internal.InternalConfigurationNotificationHandler;
import com.garletia.agent.handlers.internal.InternalDomainDeploymentNotificationHandler;
import com.garletia.agent.handlers.internal.InternalFlowStatusNotificationHandler;
import com.garletia.agent.handlers.internal.InternalMembershipChangeNotificationHandler;
import com.garletia.agent.handlers.internal.InternalPrimaryNodeNotificationHandler;
import com.garletia.agent.handlers.internal.InternalSchedulingNotificationHandler;
import com.garletia.agent.handlers.internal.InternalTrackingNotificationHandler;
import com.garletia.agent.handlers.internal.buffer.DefaultBufferFactory;

/**
 * Internal Handler Agent Module for guice
 */
public class InternalHandlerModuleProvider extends BaseModuleProvider
{

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.garletia.agent.configuration.guice.BaseModuleProvider#configureModule(com.google.inject.Binder)
   */
  @Override
  protected void configureModule(Binder binder)
  {
    // The anonymous TypeLiteral subclass keeps the generic argument ServerAction, which erasure
    // would drop from a plain Class key, so each message type gets its own key.
    bindInternalHandler(binder, InternalActionStatusHandler.class,
        new TypeLiteral<InternalMessageHandler<ServerAction>>()
        {
        });

    bindInternalHandler(binder, InternalApplicationDeploymentNotificationHandler.class,
        new TypeLiteral<InternalMessageHandler<ApplicationMuleDeploymentNotification>>()
        {
        });

    // The configuration handler is registered here under its keyed type and also added to a set
    // just below, so it can be reached either way.
    bindInternalHandler(binder, InternalConfigurationNotificationHandler.class,
        new TypeLiteral<InternalMessageHandler<ConfigurationNotification>>()
        {
        });

    // Multibinder adds the handler as one element of
    // Set<InternalMessageHandler<ConfigurationNotification>>; other modules can add further
    // elements to that same set. The singleton scope makes the element a single instance per
    // injector.
    Multibinder.newSetBinder(binder, new TypeLiteral<InternalMessageHandler<ConfigurationNotification>>()
    {
    }).addBinding().to(InternalConfigurationNotificationHandler.class).in(Scopes.SINGLETON);

    // The domain deployment handler is keyed separately from the application deployment handler
    // above because its notification type differs, so the two keys never collide.
    bindInternalHandler(binder, InternalDomainDeploymentNotificationHandler.class,
        new TypeLiteral<InternalMessageHandler<DomainMuleDeploymentNotification>>()
        {
        });

    bindInternalHandler(binder, InternalFlowStatusNotificationHandler.class,
        new TypeLiteral<InternalMessageHandler<FlowStatusNotification>>()
        {
        });

    bindInternalHandler(binder, InternalMembershipChangeNotificationHandler.class,
        new TypeLiteral<InternalMessageHandler<ClusterMembershipChangeNotification>>()
        {
        });

    bindInternalHandler(binder, InternalPrimaryNodeNotificationHandler.class,
        new TypeLiteral<InternalMessageHandler<PrimaryNodeNotification>>()
        {
        });

    bindInternalHandler(binder, InternalSchedulingNotificationHandler.class,
        new TypeLiteral<InternalMessageHandler<SchedulerNotification>>()
        {
        });

    // The tracking handler is the last of the per-type handler bindings; adding a new message type
    // means adding one more call shaped like this.
    bindInternalHandler(binder, InternalTrackingNotificationHandler.class,
        new TypeLiteral<InternalMessageHandler<AgentTrackingNotification>>()
        {
        });

    // Maps the BufferFactory interface to DefaultBufferFactory through the inherited
    // bindNamedSingleton helper, so consumers ask for the interface rather than the class.
    bindNamedSingleton(binder, BufferFactory.class, DefaultBufferFactory.class);
  }

}
