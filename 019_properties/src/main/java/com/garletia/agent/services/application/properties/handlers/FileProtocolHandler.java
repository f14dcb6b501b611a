package com.garletia.agent.services.application.properties.handlers;

import com.garletia.agent.services.application.properties.configuration.protocols.FileProtocolConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileProtocolHandler implements ProtocolHandler {

  public static final String FILE_PROTOCOL = "file://";

  private static final Logger LOGGER = LogManager.getLogger(FileProtocolHandler.class);

  private final FileProtocolConfiguration oldConfiguration;
  private final FileProtocolConfiguration newConfiguration;

  public FileProtocolHandler(FileProtocolConfiguration oldConfiguration,FileProtocolConfiguration newConfiguration) {
    this.oldConfiguration = oldConfiguration;
    this.newConfiguration = newConfiguration;
    // The warning depends only on whether the older configuration is present and has no effect on
    // behaviour.
    if (oldConfiguration != null) {
      LOGGER.warn("fileProtocolConfiguration would be deprecated in the next version please migrate to supportedProtocols configuration");
    }

  }

  @Override
  public String resolve(String value) throws IOException, URISyntaxException {
    URI uri = new URI(value);
    // try-with-resources closes the stream even when reading fails. IO and URI syntax errors
    // propagate to the caller.
    try (InputStream inputStream = uri.toURL().openStream()) {
      return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }
  }

  @Override
  public boolean supports(String value) {
    boolean enabled = isEnabled(oldConfiguration) || isEnabled(newConfiguration);
    String[] oldWhitelistedDirectories = getWhitelistedDirectories(oldConfiguration);
    String[] newWhitelistedDirectories = getWhitelistedDirectories(newConfiguration);
    String[] whitelistedDirectories = null;
    // Old entries are copied first, then new ones, so two old entries and one new entry give three
    // elements with the new one at index 2. The merged array stays null only when both sources are
    // null.
    if (oldWhitelistedDirectories != null || newWhitelistedDirectories != null) {
      int oldLength = oldWhitelistedDirectories != null ? oldWhitelistedDirectories.length : 0;
      int newLength = newWhitelistedDirectories != null ? newWhitelistedDirectories.length : 0;
      whitelistedDirectories = new String[oldLength + newLength];
      if (oldWhitelistedDirectories != null && oldLength > 0) {
        System.arraycopy(oldWhitelistedDirectories, 0, whitelistedDirectories, 0, oldLength);
      }
      if (newWhitelistedDirectories != null && newLength > 0) {
        System.arraycopy(newWhitelistedDirectories, 0, whitelistedDirectories, oldLength, newLength);
      }
    }

    if (enabled && value.startsWith(FILE_PROTOCOL)) {
      Path filePath = Paths.get(toFilePath(value)).normalize();
      // A null or empty merged list allows any path. Otherwise the normalized file's parent must
      // equal a listed directory made absolute, so files in subdirectories of a listed directory
      // do not match.
      return (whitelistedDirectories == null || whitelistedDirectories.length == 0) ||
          Arrays.stream(whitelistedDirectories)
              .anyMatch(directory -> filePath.getParent() != null
                  && filePath.getParent().compareTo(Paths.get(directory).toAbsolutePath()) == 0);
    }
    return false;
  }

  private boolean isEnabled(FileProtocolConfiguration configuration) {
    return configuration != null && configuration.isEnabled();
  }

  private static String toFilePath(String value) {
    try {
      URI uri = new URI(value);
      String authority = uri.getAuthority() != null ? uri.getAuthority() : "";
      String path = uri.getPath() != null ? uri.getPath() : "";
      return authority + path;
    } catch (URISyntaxException e) {
      return value.replaceFirst(FILE_PROTOCOL, "");
    }
  }

  private String[] getWhitelistedDirectories(FileProtocolConfiguration configuration) {
    return configuration != null ? configuration.getWhitelistedDirectories() : null;
  }
}
