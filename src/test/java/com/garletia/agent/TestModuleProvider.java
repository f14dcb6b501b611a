package com.garletia.agent;

import com.google.common.base.Optional;
import com.google.inject.Binder;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.Password;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.transport.AgentTransport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Named;
import javax.inject.Singleton;

import org.mule.runtime.api.lifecycle.Lifecycle;

/**
 * Binds what a module jar would: a service and a transport that record their lifecycle calls, and
 * an administration service, which no part of the build binds yet.
 */
public class TestModuleProvider extends BaseModuleProvider {

  static final List<String> EVENTS = new CopyOnWriteArrayList<>();

  @Override
  protected void configureModule(Binder binder) {
    bindConcreteService(binder, RecordingService.class);
    bindTransport(binder, RecordingTransport.class);
    bindNamedSingleton(binder, AdministrationService.class, RecordingAdministrationService.class);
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
    @Configurable
    @Password
    String secret;

    public void initialise() {
      EVENTS.add("service.initialise");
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
  public static class RecordingTransport implements AgentTransport<String, String> {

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

    public void enableIncomingRequests() {
      EVENTS.add("transport.enableIncomingRequests");
    }

    public Optional<String> send(String message) {
      return Optional.absent();
    }
  }

  @Named("test.administration.service")
  @Singleton
  public static class RecordingAdministrationService implements AdministrationService {

    public void setMuleStarted(boolean muleStarted) {
      EVENTS.add("administration.muleStarted=" + muleStarted);
    }

    public char[] decrypt(String value) {
      return value.toCharArray();
    }
  }
}
