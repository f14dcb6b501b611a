/*
 * Edits the wrapper.java.additional.N entries of wrapper.conf in a given folder, either setting
 * Java system properties or deleting them. Each edit reads the file's lines, writes the new
 * content to a temp file, then moves that over wrapper.conf. A failure before the move therefore
 * leaves the original file in place, and the finally block deletes the leftover temp file. Adding
 * keeps existing indexes and numbers new entries after the highest one, while removing renumbers
 * the kept entries 1, 2, 3 and so on. Both bulk methods remove matched entries from the caller's
 * map; the single-property methods wrap one pair in a new map.
 */
package com.garletia.agent.util.service;

import com.garletia.agent.services.MuleConfigurationService;
import com.garletia.agent.util.WrapperPropertiesUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

@Singleton
@Named("internal.service.muleconfiguration")
public class DefaultMuleConfigurationService implements MuleConfigurationService {

  private static final String WRAPPER_CONF_FILE = "wrapper.conf";

  @Override
  public void addWrapperJavaAdditionalProperty(File confFolder, String name, String value)
      throws IOException {
    Map<String, String> propertyMap = new HashMap<String, String>();
    propertyMap.put(name, value);
    addWrapperJavaAdditionalProperties(confFolder, propertyMap);
  }

  @Override
  public void addWrapperJavaAdditionalProperties(File confFolder, Map<String, String> propertyMap)
      throws IOException {
    FileInputStream propertiesStream = null;
    BufferedWriter bufferedWriter = null;
    FileWriter fileWriter = null;
    File tempWrapperFile = null;
    try {
      // Scans keys accepted by isWrapperAdditionalJavaPropertyTruncated for the highest index and
      // adds one: with entries 1 and 3, new properties start at 4, so gaps in the numbering are
      // never filled.
      int maxIndex = 0;
      File wrapperFile = new File(confFolder, WRAPPER_CONF_FILE);
      tempWrapperFile = File.createTempFile("wrapper-temp-file", "tmp");
      propertiesStream = new FileInputStream(wrapperFile);
      Properties properties = new Properties();
      properties.load(propertiesStream);

      for (Map.Entry<Object, Object> property : properties.entrySet()) {
        if (WrapperPropertiesUtils.isWrapperAdditionalJavaPropertyTruncated((String) property.getKey())) {
          int index =
              WrapperPropertiesUtils.getWrapperAdditionalJavaPropertyIndex(
                  (String) property.getKey());
          maxIndex = index > maxIndex ? index : maxIndex;
        }
      }
      maxIndex = maxIndex + 1;


      fileWriter = new FileWriter(tempWrapperFile);
      bufferedWriter = new BufferedWriter(fileWriter);

      // The file is read again as plain lines to keep its order and comments; the Properties pass
      // above only served to find the index.
      List<String> lines = FileUtils.readLines(wrapperFile);
      for (String line : lines) {
        boolean ignoreLine = false;
        String keyToRemove = null;

        // A line containing "-D" plus a requested key (after removeDPrefixFromKey) and "=" is
        // replaced through buildProperty with its own index kept:
        // "wrapper.java.additional.1=-Dfoo=a" with {foo: x} is rebuilt from index 1, foo and x;
        // only the first matching entry per line counts.
        if (WrapperPropertiesUtils.isWrapperAdditionalJavaProperty(line)) {
          for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
            String key = WrapperPropertiesUtils.removeDPrefixFromKey(entry.getKey());

            int index = WrapperPropertiesUtils.getWrapperAdditionalJavaPropertyIndex(line);
            if (StringUtils.contains(line, String.format("%s%s=", "-D", key))) {
              bufferedWriter.append(WrapperPropertiesUtils.buildProperty(index, key, entry.getValue()));
              bufferedWriter.newLine();
              ignoreLine = true;
              keyToRemove = entry.getKey();
              break;
            }
          }
        }

        // Removing the matched entry stops it from being appended again below, and any later line
        // for the same key is then copied unchanged.
        if (keyToRemove != null) {
          propertyMap.remove(keyToRemove);
        }

        if (!ignoreLine) {
          bufferedWriter.append(line);
          bufferedWriter.newLine();
        }
      }

      // Entries that matched no line are appended at the end with consecutive indexes from
      // maxIndex, in the map's iteration order.
      for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
        String key = WrapperPropertiesUtils.removeDPrefixFromKey(entry.getKey());

        bufferedWriter.append(WrapperPropertiesUtils.buildProperty(maxIndex, key, entry.getValue()));
        bufferedWriter.newLine();
        maxIndex = maxIndex + 1;
      }

      // Writers and the input stream are closed before the move so all content is on disk and no
      // handle holds the temp file; the quiet closes in finally then do nothing.
      bufferedWriter.flush();
      bufferedWriter.close();

      fileWriter.close();

      propertiesStream.close();


      Files.move(tempWrapperFile.toPath(), wrapperFile.toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    } finally {
      IOUtils.closeQuietly(bufferedWriter);
      IOUtils.closeQuietly(fileWriter);
      IOUtils.closeQuietly(propertiesStream);
      // After a successful move the temp path no longer exists, so this delete only matters when
      // an exception skipped the move.
      FileUtils.deleteQuietly(tempWrapperFile);
    }
  }

  @Override
  public void removeWrapperJavaAdditionalProperty(File confFolder, String name, String value)
      throws IOException {
    Map<String, String> propertyMap = new HashMap<String, String>();
    propertyMap.put(name, value);

    removeWrapperJavaAdditionalProperties(confFolder, propertyMap);
  }

  // Maps the index of every additional property that is kept to its new consecutive index
  private Map<Integer,Integer> getResequencedIndexesMap (List<String> wrapperFileLines, Map<String, String> propertyMap)
  {
    Map<Integer,Integer> propertyIndexMap = new HashMap<Integer,Integer>();
    int index = 1;
    // Only base entries are numbered here, in file order; lines with a suffix are handled through
    // their base index in the caller.
    List<String> linesToDelete = wrapperFileLines.stream().filter(s -> WrapperPropertiesUtils.isWrapperAdditionalJavaProperty(s)).collect(Collectors.toList());
    for (String line : linesToDelete){
      boolean ignoreLine = false;
      String deletedEntryKey = null;
      for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
        if (WrapperPropertiesUtils.lineContainsEntry(line, entry)) {
          deletedEntryKey = entry.getKey();
          ignoreLine = true;
          break;
        }
      }

      if (!ignoreLine){
        propertyIndexMap.put(WrapperPropertiesUtils.getWrapperAdditionalJavaPropertyIndex(line),
            index);
        index ++;
      } else {
         // This changes the caller's map, so after the call it holds only entries that matched no
         // line.
         propertyMap.remove(deletedEntryKey);
      }
    }
    return propertyIndexMap;
  }

  @Override
  public void removeWrapperJavaAdditionalProperties(File confFolder,
      Map<String, String> propertyMap) throws IOException {
    FileWriter fileWriter = null;
    BufferedWriter bufferedWriter = null;
    File tempWrapperFile = null;
    try {
      File wrapperFile = new File(confFolder, WRAPPER_CONF_FILE);
      tempWrapperFile = File.createTempFile("wrapper-temp-file", "tmp");

      fileWriter = new FileWriter(tempWrapperFile);
      bufferedWriter = new BufferedWriter(fileWriter);

      List<String> lines = FileUtils.readLines(wrapperFile);

      // Computed before any writing, so a base entry and its suffix lines are renumbered through
      // the same old-to-new mapping.
      Map<Integer,Integer> propertyIndexMap = getResequencedIndexesMap(lines, propertyMap);

      for (String line : lines) {
        // A base entry survives only if its old index is in the map, and the text after the first
        // "=" is kept whole, so "wrapper.java.additional.3=-Dbaz=c" becomes
        // "wrapper.java.additional.2=-Dbaz=c".
        if (WrapperPropertiesUtils.isWrapperAdditionalJavaProperty(line)) {
          if (propertyIndexMap.containsKey(
              WrapperPropertiesUtils.getWrapperAdditionalJavaPropertyIndex(line))) {
            bufferedWriter.append(String.format("wrapper.java.additional.%s=%s", propertyIndexMap.get(WrapperPropertiesUtils.getWrapperAdditionalJavaPropertyIndex(line)),
                StringUtils.substringAfter(line, "=")));
            bufferedWriter.newLine();
          }
        } else if (WrapperPropertiesUtils.isWrapperAdditionalJavaPropertyWithSuffix(line)) {
          if (propertyIndexMap.containsKey(
              WrapperPropertiesUtils.getWrapperAdditionalJavaPropertyIndex(line))) {
            bufferedWriter.append(String.format("wrapper.java.additional.%s." + WrapperPropertiesUtils.getWrapperAdditionalJavaPropertySuffix(line) + "=%s", propertyIndexMap.get(WrapperPropertiesUtils.getWrapperAdditionalJavaPropertyIndex(line)),
                              StringUtils.substringAfter(line, "=")));
            bufferedWriter.newLine();
          }
        } else {
          // Every other line, comments included, is copied unchanged.
          bufferedWriter.append(line);
          bufferedWriter.newLine();
        }

      }

      bufferedWriter.flush();
      bufferedWriter.close();

      fileWriter.close();

      // As in the add path, the temp file replaces wrapper.conf only after all lines are written
      // and the writers are closed.
      Files.move(tempWrapperFile.toPath(), wrapperFile.toPath(),
          StandardCopyOption.REPLACE_EXISTING);

    } finally {
      IOUtils.closeQuietly(bufferedWriter);
      IOUtils.closeQuietly(fileWriter);
      FileUtils.deleteQuietly(tempWrapperFile);
    }
  }
}
