package com.garletia.agent.services;

import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.exception.AgentEnableOperationException;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;

/**
 * Base of the services that can be switched on and off: the service runs (doStart) only while it
 * is enabled and started, and switching it while started starts or stops it.
 */
public abstract class ConfigurableAgentService implements MuleAgentService, Startable, Stoppable {

  @Configurable(method = "isEnabledByDefault")
  protected boolean enabled;

  private boolean started;

  public boolean isEnabledByDefault() {
    return true;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public synchronized void enable(boolean state) throws AgentEnableOperationException {
    if (state == enabled) {
      return;
    }
    enabled = state;
    if (!started) {
      return;
    }
    try {
      if (state) {
        doStart();
      } else {
        doStop();
      }
    } catch (MuleException e) {
      throw new AgentEnableOperationException(e.getMessage(), e);
    }
  }

  @Override
  public synchronized void start() throws MuleException {
    started = true;
    if (isEnabled()) {
      doStart();
    }
  }

  @Override
  public synchronized void stop() throws MuleException {
    started = false;
    if (isEnabled()) {
      doStop();
    }
  }

  protected abstract void doStart() throws MuleException;

  protected abstract void doStop() throws MuleException;
}
