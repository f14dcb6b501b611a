/*
 * Factory contract that builds an AuthenticationProxyClient from proxy configuration and a Jackson
 * ObjectMapper, optionally under a given name.
 */
package com.garletia.agent.clients;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.agent.configuration.common.AuthenticationProxyConfiguration;

public interface AuthenticationProxyFactory {

  AuthenticationProxyClient create(final AuthenticationProxyConfiguration conf, final ObjectMapper objectMapper, final String name);

  AuthenticationProxyClient create(final AuthenticationProxyConfiguration conf, final ObjectMapper objectMapper);

}
