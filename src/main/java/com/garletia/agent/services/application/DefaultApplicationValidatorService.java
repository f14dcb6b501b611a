/*
 * Checks a deployment request before it goes ahead, first the application's name and then the
 * artifact URI, and throws ApplicationValidationException on the first problem it finds. The
 * properties map is accepted but not read.
 */
package com.garletia.agent.services.application;

import com.garletia.agent.exception.ApplicationValidationException;
import com.garletia.agent.services.ApplicationValidatorService;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Accepts an application whose name can be a folder name under apps/ and whose artifact is a
 * folder, a readable .jar/.zip archive or another existing file (a configuration file).
 */
@Named("mule.agent.application.validator.service")
@Singleton
public class DefaultApplicationValidatorService implements ApplicationValidatorService {

  @Override
  public void validate(String applicationName, URI artifact, Map<String, String> properties)
      throws IOException, ApplicationValidationException {
    // The name may not hold a path separator or start with a dot. For example, "orders" passes,
    // while "../orders", "a/b" and ".hidden" fail, and so does a blank name.
    if (applicationName == null || applicationName.trim().isEmpty() || applicationName.contains("/")
        || applicationName.contains("\\") || applicationName.startsWith(".")) {
      throw new ApplicationValidationException(String.format("Invalid application name '%s'", applicationName));
    }
    // File(URI) accepts only an absolute, hierarchical file: URI and throws
    // IllegalArgumentException for any other.
    File file = new File(artifact);
    if (!file.exists()) {
      throw new ApplicationValidationException(String.format("The artifact of application '%s' does not exist: %s",
                                                             applicationName, artifact));
    }
    // The name is lowercased so that "APP.JAR" and "app.Zip" are checked as archives too. Folders
    // and other files are accepted without reading their content.
    String fileName = file.getName().toLowerCase();
    if (file.isFile() && (fileName.endsWith(".jar") || fileName.endsWith(".zip"))) {
      // Opening the ZipFile reads the archive's directory, so a corrupt or non-zip file fails here
      // with ZipException. Any other IOException propagates unchanged.
      try (ZipFile ignored = new ZipFile(file)) {
        // readable archive
      } catch (ZipException e) {
        throw new ApplicationValidationException(String.format("The artifact of application '%s' is not a valid archive: %s",
                                                               applicationName, e.getMessage()));
      }
    }
  }
}
