/*
 * Answers whether FIPS mode is on; PropertyFipsConfigurationProvider decides this from a system
 * property.
 */
package com.garletia.agent.security.providers;

public interface FipsConfigurationProvider {

  boolean isFipsEnabled();
}
