package com.garletia.agent.handlers;

import com.garletia.agent.handlers.exception.InitializationException;

/**
 * A handler that is initialised once it is configured; one whose initialisation fails is disabled.
 */
public interface InitializableInternalMessageHandler<T> extends InternalMessageHandler<T> {

  void initialize() throws InitializationException;
}
