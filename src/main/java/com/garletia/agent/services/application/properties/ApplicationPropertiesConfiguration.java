package com.garletia.agent.services.application.properties;

import com.garletia.agent.configuration.ApplicationConfiguration;

import java.util.Map;

/**
 * The properties set for one application; each value is plain, a file:// reference or an ${ENV}
 * reference.
 */
public class ApplicationPropertiesConfiguration implements ApplicationConfiguration {

  private String applicationName;
  private Map<String, String> properties;

  @Override
  public String getApplicationName() {
    return applicationName;
  }

  public Map<String, String> getProperties() {
    return properties;
  }
}
