package com.garletia.agent;

import com.google.inject.Binder;
import com.google.inject.TypeLiteral;
import com.garletia.agent.buffer.BufferedHandler;
import com.garletia.agent.configuration.ReportConfiguration;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.transport.AgentTransport;
import com.garletia.agent.transport.Request;
import com.garletia.agent.transport.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Binds what a module jar would for the metrics, which the project itself hands to no one: one
 * buffered handler for the JMX metrics and one for the application metrics. Each POSTs every
 * message to the transports and reports a failed send, so the buffer retries it. Changes to the
 * configuration of the first are reported, as a module's component may ask.
 */
public class MetricHandlersModuleProvider extends BaseModuleProvider {

  @Override
  protected void configureModule(Binder binder) {
    bindInternalHandler(binder, JmxMetricsHandler.class, new TypeLiteral<InternalMessageHandler<ArrayList<Metric>>>() {});
    bindInternalHandler(binder, ApplicationMetricsHandler.class,
                        new TypeLiteral<InternalMessageHandler<GroupedApplicationsMetrics>>() {});
  }

  abstract static class TransportHandler<T extends Serializable> extends BufferedHandler<T> {

    @Inject
    private List<AgentTransport<Request, Response>> transports;

    @Override
    protected boolean canHandle(T message) {
      return true;
    }

    @Override
    protected boolean flush(Collection<T> messages) {
      try {
        for (T message : messages) {
          Request request = new Request();
          request.setMethod("POST");
          request.setResource("metrics");
          request.setBody(message);
          for (AgentTransport<Request, Response> transport : transports) {
            transport.send(request);
          }
        }
        return true;
      } catch (Exception e) {
        return false;
      }
    }
  }

  @Named("test.jmx.metrics.handler")
  @Singleton
  public static class JmxMetricsHandler extends TransportHandler<ArrayList<Metric>> implements ReportConfiguration {
  }

  @Named("test.application.metrics.handler")
  @Singleton
  public static class ApplicationMetricsHandler extends TransportHandler<GroupedApplicationsMetrics> {
  }
}
