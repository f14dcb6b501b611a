package com.garletia.agent.rest;

import com.google.common.base.Optional;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.exception.AgentException;
import com.garletia.agent.exception.AgentInitializationException;
import com.garletia.agent.exception.AgentStartException;
import com.garletia.agent.exception.AgentStopException;
import com.garletia.agent.handlers.ExternalMessageHandler;
import com.garletia.agent.transport.AgentTransport;
import com.garletia.agent.transport.Request;
import com.garletia.agent.transport.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves the external handlers over HTTP (HTTPS with client certificates when restSecurity is
 * given) under /mule, through the REST layer, and sends requests to the address they name.
 */
@Named("rest.agent.transport")
@Singleton
public class RestAgentTransport implements AgentTransport<Request, Response> {

  private static final Logger LOGGER = LogManager.getLogger(RestAgentTransport.class);

  @Configurable("true")
  private boolean enabled = true;

  @Configurable("9999")
  private int port;

  /**
   * Without it, the layer listens on plain HTTP.
   */
  @Configurable
  private RestCertificate restSecurity;

  @Inject
  private Set<ExternalMessageHandler> externalMessageHandlers;

  private AgentRestLayer restLayer;

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void initialise() throws AgentInitializationException {
    try {
      restLayer = new AgentRestLayer(null, port, restSecurity);
      restLayer.initialise(new ArrayList<>(externalMessageHandlers), false);
    } catch (Exception e) {
      throw new AgentInitializationException("Could not initialise the REST transport", e);
    }
  }

  @Override
  public void start() throws AgentStartException {
    try {
      restLayer.start();
    } catch (Exception e) {
      throw new AgentStartException("Could not start the REST transport", e);
    }
  }

  @Override
  public void enableIncomingRequests() throws AgentException {
    try {
      restLayer.enable();
      LOGGER.info("REST transport listening on port {}", port);
    } catch (Exception e) {
      throw new AgentException("Could not listen on port " + port, e);
    }
  }

  /**
   * A transport that was never initialised has no layer, and nothing to stop.
   */
  @Override
  public void stop() throws AgentStopException {
    try {
      if (restLayer != null) {
        restLayer.stop();
      }
    } catch (Exception e) {
      throw new AgentStopException("Could not stop the REST transport", e);
    }
  }

  @Override
  public void dispose() {}

  /**
   * Only a request that names the address to call (its root source) is sent; the agent's
   * notifications name none, and this transport has nowhere to send them.
   */
  @Override
  public Optional<Response> send(Request message) throws IOException {
    if (restLayer == null || message.getRootSource() == null) {
      return Optional.absent();
    }
    return Optional.of(restLayer.send(message));
  }
}
