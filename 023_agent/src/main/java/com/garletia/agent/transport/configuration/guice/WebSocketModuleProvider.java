/*
 * Supplies a Guice module that hands WebSocketAgentTransport to the inherited bindTransport helper
 * when the module is configured.
 */
package com.garletia.agent.transport.configuration.guice;

import com.google.inject.Binder;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.transport.WebSocketAgentTransport;

public class WebSocketModuleProvider extends BaseModuleProvider {

	@Override
	protected void configureModule(Binder binder) {
		bindTransport(binder, WebSocketAgentTransport.class);
	}

}
