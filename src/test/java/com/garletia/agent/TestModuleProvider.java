/*
 * Registers, through Guice, a service, a transport and two internal handlers, each writing what is
 * called on it into static lists. Tests read these lists and clear them between runs. The service
 * and transport append lifecycle strings to EVENTS in call order, so tests can assert ordering.
 * The transport's enableIncomingRequests also records whether the runtime was started at that
 * moment. Send records requests into SENT and can be made to fail a set number of times through
 * FAILURES. Both handlers extend RecordingHandler, which adds every message to NOTIFICATIONS.
 */
package com.garletia.agent;

import com.google.common.base.Optional;
import com.google.inject.Binder;
import com.google.inject.TypeLiteral;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.Password;
import com.garletia.agent.configuration.Type;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.domain.deployment.ApplicationMuleDeploymentNotification;
import com.garletia.agent.domain.flows.FlowStatusNotification;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.transport.AgentTransport;
import com.garletia.agent.transport.Request;
import com.garletia.agent.transport.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.mule.runtime.api.lifecycle.Lifecycle;

/**
 * Binds what a module jar would: a service and a transport that record their lifecycle calls, and
 * handlers that record the application service's notifications.
 */
public class TestModuleProvider extends BaseModuleProvider {

  /**
   * Static, so they outlast each plug-in built in one JVM; copy-on-write lets a test iterate over
   * them while other threads append.
   */
  static final List<String> EVENTS = new CopyOnWriteArrayList<>();
  static final List<Object> NOTIFICATIONS = new CopyOnWriteArrayList<>();

  @Override
  protected void configureModule(Binder binder) {
    bindConcreteService(binder, RecordingService.class);
    bindTransport(binder, RecordingTransport.class);
    // The TypeLiteral keeps the generic message type, which a plain Class would erase, so each
    // handler is bound for its own notification type.
    bindInternalHandler(binder, DeploymentHandler.class,
        new TypeLiteral<InternalMessageHandler<ApplicationMuleDeploymentNotification>>() {});
    bindInternalHandler(binder, FlowStatusHandler.class, new TypeLiteral<InternalMessageHandler<FlowStatusNotification>>() {});
  }

  @Named("test.recording.service")
  @Singleton
  public static class RecordingService implements MuleAgentService, Lifecycle {

    @Configurable
    String overriddenByProperty;
    @Configurable
    String fromSection;
    @Configurable
    String fromGlobal;
    @Configurable("default")
    String fromDefault;
    @Configurable(type = Type.DYNAMIC, delete = "removeValue")
    String dynamicValue;
    @Password
    @Configurable(type = Type.DYNAMIC)
    String secret;

    public void initialise() {
      EVENTS.add("service.initialise");
    }

    /**
     * Clears dynamicValue only when the value to remove equals the current one; any other value
     * leaves it as it is.
     */
    public void removeValue(Object value) {
      if (value.equals(dynamicValue)) {
        dynamicValue = null;
      }
    }

    public boolean isEnabled() {
      return true;
    }

    /**
     * Left empty: isEnabled always answers true, whatever is passed here.
     */
    public void enable(boolean state) {
    }

    public List<InternalMessageHandler> getInternalHandlers() {
      return Collections.emptyList();
    }

    public void start() {
      EVENTS.add("service.start");
    }

    public void stop() {
      EVENTS.add("service.stop");
    }

    public void dispose() {
      EVENTS.add("service.dispose");
    }
  }

  @Named("test.recording.transport")
  @Singleton
  public static class RecordingTransport implements AgentTransport<Request, Response> {

    /** The requests sent, in order; and how many of the next sends fail. */
    static final List<Request> SENT = new CopyOnWriteArrayList<>();
    static final AtomicInteger FAILURES = new AtomicInteger();
    /** The transport of the newest plug-in: those of earlier tests' plug-ins record nothing. */
    private static volatile RecordingTransport newest;

    /**
     * Set in the constructor, so a singleton built by a newer injector takes over from the
     * previous test's instance.
     */
    public RecordingTransport() {
      newest = this;
    }

    public boolean isEnabled() {
      return true;
    }

    public void initialise() {
      EVENTS.add("transport.initialise");
    }

    public void start() {
      EVENTS.add("transport.start");
    }

    public void stop() {
      EVENTS.add("transport.stop");
    }

    public void dispose() {
      EVENTS.add("transport.dispose");
    }

    /**
     * Field injection sets this only after construction, so enableIncomingRequests relies on
     * injection having finished.
     */
    @Inject
    AdministrationService administrationService;

    public void enableIncomingRequests() {
      // Records the runtime's started state at the moment of the call, so a test can see at which
      // point of startup incoming requests were enabled.
      EVENTS.add("transport.enableIncomingRequests muleStarted=" + administrationService.isMuleStarted());
    }

    public Optional<Response> send(Request message) throws IOException {
      // A stale transport answers absent without recording the request or using up a failure.
      if (this != newest) {
        return Optional.absent();
      }
      // Takes one failure off the count, never going below zero, and throws when the count before
      // the update was positive. For example, with FAILURES at 2 the next two sends throw and the
      // third is recorded. The atomic update keeps concurrent sends from spending the same failure
      // twice.
      if (FAILURES.getAndUpdate(failures -> Math.max(0, failures - 1)) > 0) {
        throw new IOException("refused");
      }
      // Only sends that did not fail are recorded, and every send answers with no response.
      SENT.add(message);
      return Optional.absent();
    }
  }

  /** Receives the application services' notifications of one type into NOTIFICATIONS. */
  abstract static class RecordingHandler<T> implements InternalMessageHandler<T> {

    public boolean handle(T message) {
      // add on a list returns true, so every message is reported as handled.
      return NOTIFICATIONS.add(message);
    }

    public boolean isEnabled() {
      return true;
    }

    public void enable(boolean state) {
    }
  }

  @Named("test.deployment.handler")
  @Singleton
  public static class DeploymentHandler extends RecordingHandler<ApplicationMuleDeploymentNotification> {
  }

  @Named("test.flow.handler")
  @Singleton
  public static class FlowStatusHandler extends RecordingHandler<FlowStatusNotification> {
  }
}
