package com.garletia.agent.configuration.common;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The authentication proxy client provider under the name that the updater and the agent's
 * services use; the installer's provider does the work.
 */
@Named("UpdaterAuthProxyClient")
@Singleton
public class AuthProxyClientProvider extends com.garletia.agent.installer.migrator.AuthProxyClientProvider {
}
