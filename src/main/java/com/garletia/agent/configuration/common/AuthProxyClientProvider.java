package com.garletia.agent.configuration.common;

/**
 * The authentication proxy client provider under the name that the agent's services use; the
 * installer's provider does the work.
 */
public class AuthProxyClientProvider extends com.garletia.agent.installer.migrator.AuthProxyClientProvider {
}
