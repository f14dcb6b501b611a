package com.garletia.agent.services;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Edits the -D properties that the wrapper.conf in the given configuration folder passes to the JVM.
 */
public interface MuleConfigurationService {

  void addWrapperJavaAdditionalProperty(File confFolder, String key, String value) throws IOException;

  void addWrapperJavaAdditionalProperties(File confFolder, Map<String, String> properties) throws IOException;

  void removeWrapperJavaAdditionalProperty(File confFolder, String key, String value) throws IOException;

  void removeWrapperJavaAdditionalProperties(File confFolder, Map<String, String> properties) throws IOException;
}
