package com.garletia.agent.services;

import com.garletia.agent.exception.ApplicationValidationException;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * Checks an application artifact before it is deployed.
 */
public interface ApplicationValidatorService {

  /**
   * @param applicationName the name the application is deployed under.
   * @param artifact the artifact to deploy.
   * @param properties the properties it is deployed with.
   * @throws ApplicationValidationException if the artifact cannot be deployed.
   */
  void validate(String applicationName, URI artifact, Map<String, String> properties)
      throws IOException, ApplicationValidationException;
}
