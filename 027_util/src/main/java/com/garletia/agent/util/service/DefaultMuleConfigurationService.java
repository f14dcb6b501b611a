package com.garletia.agent.util.service;

import com.garletia.agent.services.MuleConfigurationService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

@Singleton
@Named("internal.service.muleconfiguration")
public class DefaultMuleConfigurationService implements MuleConfigurationService {

  private static final String WRAPPER_CONF_FILE = "wrapper.conf";
  private static final String WRAPPER_CONF_JAVA_ADDITIONAL = "wrapper.java.additional.";
  private static final String WRAPPER_PROPERTY_PREFIX = "-D";
  /**
   * Must match the whole string: "wrapper.java.additional.<digits>" with an optional "=value".
   * Indented or commented lines do not match. Suffixed keys such as
   * "wrapper.java.additional.3.extra" do not match either. Such lines are copied unchanged and
   * ignored for indexing.
   */
  private static final Pattern WRAPPER_ADDITIONAL_JAVA_PATTERN =
      Pattern.compile(WRAPPER_CONF_JAVA_ADDITIONAL + "[0-9]+(=.+)?");

  @Override
  public void addWrapperJavaAdditionalProperty(File confFolder, String name, String value) throws IOException {
    // The map must be mutable: the bulk method removes the entries it finds in the file.
    Map<String, String> propertyMap = new HashMap<>();
    propertyMap.put(name, value);
    this.addWrapperJavaAdditionalProperties(confFolder, propertyMap);
  }

  @Override
  public void addWrapperJavaAdditionalProperties(File confFolder, Map<String, String> propertyMap) throws IOException {
    FileInputStream propertiesStream = null;
    BufferedWriter bufferedWriter = null;
    FileWriter fileWriter = null;
    File tempWrapperFile = null;
    try {
      int maxIndex = 0;
      File wrapperFile = new File(confFolder, WRAPPER_CONF_FILE);
      // The new content goes to a temp file. wrapper.conf is replaced only after every line is
      // written, so a failure part way through leaves the original untouched.
      tempWrapperFile = File.createTempFile("wrapper-temp-file", "tmp");

      propertiesStream = new FileInputStream(wrapperFile);

      Properties properties = new Properties();
      properties.load(propertiesStream);
      // Search for the max index for the wrapper.java.additional properties
      for (Map.Entry<Object, Object> property : properties.entrySet()) {
        if (isWrapperAdditionalJavaProperty((String) property.getKey())) {
          // Parsing uses the Properties key, e.g. "wrapper.java.additional.12" gives 12. Digits
          // beyond int range throw NumberFormatException.
          int index = getWrapperAdditionalJavaPropertyIndex((String) property.getKey());
          maxIndex = index > maxIndex ? index : maxIndex;
        }
      }
      // Increment the maxIndex in 1 unit to start adding the properties to the end of the list
      maxIndex += 1;

      fileWriter = new FileWriter(tempWrapperFile);
      bufferedWriter = new BufferedWriter(fileWriter);

      for (String line : FileUtils.readLines(wrapperFile)) {
        String keyToRemove = null;
        boolean ignoreLine = false; // this is necessary since we might replace
        // the line and we shouldn't play with the iterator
        if (isWrapperAdditionalJavaProperty(line)) { // Check if the line contains a wrapper.java.additional property since
          // only these properties are considered to be changed
          for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
            String key = removeDPrefixFromKey(entry.getKey());
            // The key part of the line, e.g. "wrapper.java.additional.4", so the rewritten line
            // keeps its existing index.
            int index = getWrapperAdditionalJavaPropertyIndex(line.split("=")[0]);
            // Check if the line contains the property with the same key to avoid having to delete any other
            // property in the line
            if (StringUtils.contains(line, String.format("%s%s=", WRAPPER_PROPERTY_PREFIX, key))) {
              bufferedWriter.append(buildProperty(index, key, entry.getValue()));
              bufferedWriter.newLine();
              ignoreLine = true;
              keyToRemove = entry.getKey();
              break; // This line has been modified so it should be ignored in the final file
            }
          }
        }
        // This mutates the caller's map. Once a key is matched, any later lines with the same key
        // are copied unchanged.
        if (keyToRemove != null) {
          // Remove the key from the map since it has new values for it so it's not necessary to add it at the end of the
          // list
          propertyMap.remove(keyToRemove);
        }
        if (!ignoreLine) {
          bufferedWriter.append(line);
          bufferedWriter.newLine();
        }
      }

      // Add the remaining properties which were not already added.
      for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
        String key = removeDPrefixFromKey(entry.getKey());
        // New entries are numbered upward from the old maximum plus one, e.g. existing 1..5 gives
        // 6, 7. HashMap order decides which key gets which index.
        bufferedWriter.append(buildProperty(maxIndex, key, entry.getValue()));
        bufferedWriter.newLine();
        maxIndex += 1;
      }
      bufferedWriter.flush();
      bufferedWriter.close();
      fileWriter.close();
      // Streams are closed before the move so all content is written and the target file is not
      // held open.
      propertiesStream.close();

      Files.move(tempWrapperFile.toPath(), wrapperFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      IOUtils.closeQuietly(bufferedWriter);
      IOUtils.closeQuietly(fileWriter);
      IOUtils.closeQuietly(propertiesStream);
      FileUtils.deleteQuietly(tempWrapperFile);
    }
  }

  @Override
  public void removeWrapperJavaAdditionalProperty(File confFolder, String name, String value) throws IOException {
    Map<String, String> propertyMap = new HashMap<>();
    propertyMap.put(name, value);
    this.removeWrapperJavaAdditionalProperties(confFolder, propertyMap);
  }

  @Override
  public void removeWrapperJavaAdditionalProperties(File confFolder, Map<String, String> propertyMap) throws IOException {
    FileWriter fileWriter = null;
    BufferedWriter bufferedWriter = null;
    File tempWrapperFile = null;
    try {
      int index = 1; // since we are re-writing the file, following this rule wrapper.java.additional property indexes
      // will be reindexed and start at 1.
      File wrapperFile = new File(confFolder, WRAPPER_CONF_FILE);
      tempWrapperFile = File.createTempFile("wrapper-temp-file", "tmp");

      fileWriter = new FileWriter(tempWrapperFile);
      bufferedWriter = new BufferedWriter(fileWriter);
      // Copy the properties from the wrapper.conf file to the temporary file and ignore only the properties that needs to be
      // removed.
      for (String line : FileUtils.readLines(wrapperFile)) {
        boolean ignoreLine = false; // this is necessary since we might replace
        // the line and we shouldn't play with the iterator
        if (isWrapperAdditionalJavaProperty(line)) { // Check if the line contains a wrapper.java.additional property since
          // only these properties are considered to be removed
          for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
            String key = removeDPrefixFromKey(entry.getKey());
            // Removal needs both key and value to match, e.g. "=-Dfoo=bar". A line with a
            // different value for the same key is kept.
            if (StringUtils.endsWith(line, String.format("=%s%s=%s", WRAPPER_PROPERTY_PREFIX, key, entry.getValue()))) {
              ignoreLine = true;
              break;
            }
          }
          // Every kept entry is renumbered from 1 in file order. With entries 1, 2, 5, removing 2
          // leaves 1, 2. Everything after the first "=" is kept verbatim.
          if (!ignoreLine) { // in case the file is re-indexed and there's missing index, the file will reindex from the expected
            // index and write all the properties with the right index.
            bufferedWriter.append(String.format("%s%s=%s", WRAPPER_CONF_JAVA_ADDITIONAL, index,
                                                StringUtils.substringAfter(line, "=")));
            bufferedWriter.newLine();
            index++; // increment index since we are creating a new property
          }
        } else {
          bufferedWriter.append(line);
          bufferedWriter.newLine();
        }

      }
      bufferedWriter.flush();
      bufferedWriter.close();
      fileWriter.close();
      Files.move(tempWrapperFile.toPath(), wrapperFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      IOUtils.closeQuietly(bufferedWriter);
      IOUtils.closeQuietly(fileWriter);
      FileUtils.deleteQuietly(tempWrapperFile);
    }
  }

  /**
   * Builds a wrapper.java.additional property
   *
   * @param index property index
   * @param key   property key
   * @param value property value
   * @return wrapper.java.additional.index=-Dkey=value
   */
  private static String buildProperty(int index, String key, String value) {
    // E.g. (3, "foo", "bar") gives "wrapper.java.additional.3=-Dfoo=bar".
    return String.format("%s%s=%s%s=%s", WRAPPER_CONF_JAVA_ADDITIONAL, index, WRAPPER_PROPERTY_PREFIX, key, value);
  }

  private static boolean isWrapperAdditionalJavaProperty(String text) {
    Matcher matcher = WRAPPER_ADDITIONAL_JAVA_PATTERN.matcher(text);
    return matcher.matches();
  }

  private static int getWrapperAdditionalJavaPropertyIndex(String propertyKey) {
    return Integer
        .parseInt(StringUtils.substringBefore(StringUtils.substringAfter(propertyKey, WRAPPER_CONF_JAVA_ADDITIONAL), "."));
  }

  /**
   * Removes the '-D' prefix from a properties key. If the prefix is not used, then it is maintained as is.
   *
   * @param propertyKey the key of a property with or without the '-D' prefix
   * @return the key of the property without the -D prefix
   */
  private static String removeDPrefixFromKey(String propertyKey) {
    // "-Dfoo" becomes "foo"; "foo" is returned unchanged, so callers may pass keys in either form.
    if (propertyKey.startsWith(WRAPPER_PROPERTY_PREFIX)) {
      propertyKey = propertyKey.substring(WRAPPER_PROPERTY_PREFIX.length());
    }
    return propertyKey;
  }

}
