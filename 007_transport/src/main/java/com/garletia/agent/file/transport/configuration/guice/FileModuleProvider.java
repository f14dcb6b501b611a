/*
 * Guice module provider that hands FileAgentTransport to the inherited bindTransport on the given
 * binder.
 */
package com.garletia.agent.file.transport.configuration.guice;

import com.google.inject.Binder;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.file.transport.FileAgentTransport;

public class FileModuleProvider extends BaseModuleProvider {

    protected void configureModule(Binder binder) {
        bindTransport(binder, FileAgentTransport.class);
    }

}
