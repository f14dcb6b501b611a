package com.garletia.agent.services;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Edits the -D properties that the runtime's wrapper.conf passes to the JVM.
 */
public interface MuleConfigurationService {

  void addWrapperJavaAdditionalProperty(File wrapperConf, String key, String value) throws IOException;

  void addWrapperJavaAdditionalProperties(File wrapperConf, Map<String, String> properties) throws IOException;

  void removeWrapperJavaAdditionalProperty(File wrapperConf, String key, String value) throws IOException;

  void removeWrapperJavaAdditionalProperties(File wrapperConf, Map<String, String> properties) throws IOException;
}
