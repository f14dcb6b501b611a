/*
 * Base class for Guice module providers whose subclasses declare their bindings in
 * configureModule. getModules stores the given matcher and returns one module that calls back into
 * configureModule. Every binding helper checks the class against that matcher first, so rejected
 * types are skipped without error. The helpers add named bindings, singleton scopes and
 * Multibinder set entries for handlers, services and transports, with names taken from each class
 * through IOCUtils. getModules must run before the module is configured, because the helpers read
 * the matcher that it sets.
 */
package com.garletia.agent.configuration.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.binder.ScopedBindingBuilder;
import com.google.inject.matcher.Matcher;
import com.google.inject.multibindings.Multibinder;
import com.garletia.agent.handlers.ExternalMessageHandler;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.transport.AgentTransport;
import com.garletia.agent.util.IOCUtils;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.List;

import org.eclipse.sisu.inject.Sources;

public abstract class BaseModuleProvider implements ModuleProvider {

  /**
   * Set by getModules and read by every binding helper; it stays null until getModules is called.
   */
  private Matcher matcher;

  @Override
  public final List<Module> getModules(Matcher matcher) {
    this.matcher = matcher;
    return Collections.singletonList(new AgentModule());
  }

  protected abstract void configureModule(Binder binder);

  private final class AgentModule extends AbstractModule {
    @Override
    public void configure() {
      configureModule(binder());
    }

    @Override
    public String toString() {
      // Labels the module with the concrete provider's class name instead of the inner class name.
      return BaseModuleProvider.this.getClass().getName();
    }
  }

  protected <T> ScopedBindingBuilder bindNamed(Binder binder, TypeLiteral<T> api, Class<? extends T> type) {
    if (matcher.matches(type)) {
      return binder.bind(api).annotatedWith(getName(type)).to(type);
    }
    // Returns null when the matcher rejects the type, which is why the singleton helpers check for
    // null before scoping.
    return null;
  }

  protected <T> ScopedBindingBuilder bindNamed(Binder binder, Class<T> api, Class<? extends T> type) {
    if (matcher.matches(type)) {
      return binder.bind(api).annotatedWith(getName(type)).to(type);
    }
    return null;
  }

  protected <T> void bindNamedSingleton(Binder binder, TypeLiteral<T> api, Class<? extends T> type) {
    ScopedBindingBuilder builder = bindNamed(binder, api, type);
    if (builder != null) {
      builder.in(Scopes.SINGLETON);
    }
  }

  protected <T> void bindNamedSingleton(Binder binder, Class<T> api, Class<? extends T> type) {
    ScopedBindingBuilder builder = bindNamed(binder, api, type);
    if (builder != null) {
      builder.in(Scopes.SINGLETON);
    }
  }

  protected void bindExternalHandler(Binder binder, Class<? extends ExternalMessageHandler> handlerType) {
    multiBind(binder, ExternalMessageHandler.class, handlerType);
  }

  protected void bindConcreteService(Binder binder, Class<? extends MuleAgentService> serviceType) {
    multiBind(binder, MuleAgentService.class, serviceType);
  }

  /**
   * When the type matches, the service joins the MuleAgentService set, and api resolves to the
   * same class as a singleton. The raw Class cast lets any api type be bound to it.
   */
  protected void bindService(Binder binder, Class<?> api, Class<? extends MuleAgentService> serviceType) {
    if (matcher.matches(serviceType)) {
      bindConcreteService(binder, serviceType);
      binder.bind((Class) api).to(serviceType).in(Scopes.SINGLETON);
    }
  }

  protected void bindInternalHandler(Binder binder, Class<? extends InternalMessageHandler> handlerType,
                                     TypeLiteral apiType) {
    // A rejected handler gets none of its four bindings.
    if (!matcher.matches(handlerType)) {
      return;
    }
    bindUntypedInternalHandler(binder, handlerType);
    // The set elements are hidden from Sisu, so that a List of handlers holds each handler once,
    // through its named binding.
    Multibinder<InternalMessageHandler> multiBinding = Multibinder.newSetBinder(binder.withSource(Sources.hide()), apiType);
    multiBinding.addBinding().to(handlerType).in(Scopes.SINGLETON);
    // Each matched handler ends up registered four ways: in the untyped InternalMessageHandler
    // set, under its own class by name, in the apiType set, and under apiType by name.
    binder.bind(apiType).annotatedWith(getName(handlerType)).to(handlerType).in(Scopes.SINGLETON);
  }

  private void bindUntypedInternalHandler(Binder binder, Class<? extends InternalMessageHandler> handlerType) {
    // The untyped set entry is hidden from Sisu in the same way as the typed one.
    multiBind(binder.withSource(Sources.hide()), InternalMessageHandler.class, handlerType);
    binder.bind((Class) handlerType).annotatedWith(getName(handlerType)).to(handlerType).in(Scopes.SINGLETON);
  }

  protected void bindTransport(Binder binder, Class<? extends AgentTransport> transportType) {
    multiBind(binder, AgentTransport.class, transportType);
  }

  /**
   * Multibinder.newSetBinder contributes to the same set on repeated calls with the same type, so
   * each call adds one element rather than replacing the set.
   */
  private <T> void multiBind(Binder binder, Class<T> api, Class<? extends T> type) {
    if (matcher.matches(type)) {
      Multibinder<T> multiBinding = Multibinder.newSetBinder(binder, api);
      multiBinding.addBinding().to(type).in(Scopes.SINGLETON);
    }
  }

  /**
   * Protected, so a subclass can supply a different naming rule.
   */
  protected Annotation getName(Class type) {
    return IOCUtils.getNamedAnnotation(type);
  }

}
