/*
 * Sets JVM system properties in a wrapper.conf file inside the given folder. It first loads the
 * file as Properties to find the highest wrapper.java.additional index. It then copies the file
 * line by line to a temp file, swapping any line that already sets a requested -D key for a
 * freshly numbered entry. Keys that matched no line are appended at the end. Finally the temp file
 * replaces wrapper.conf.
 */
package com.garletia.agent.installer.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class MuleConfigurationUtils {

  public static void addWrapperJavaAdditionalProperties(File confFolder, Map<String, String> propertyMap)
      throws IOException {
    int maxIndex = 0;
    File wrapperFile = new File(confFolder, "wrapper.conf");
    File tempWrapperFile = File.createTempFile("wrapper-temp-file", "tmp");

    FileInputStream propertiesStream = null;
    FileReader fileReader = null;
    BufferedReader bufferedReader = null;
    FileWriter fileWriter = null;
    BufferedWriter bufferedWriter = null;
    try {
      propertiesStream = new FileInputStream(wrapperFile);
      Properties properties = new Properties();
      properties.load(propertiesStream);
      for (Map.Entry<Object, Object> property : properties.entrySet()) {
        if (MuleConfigurationUtils.isWrapperAdditionalJavaProperty((String) property.getKey())) {
          // A key like wrapper.java.additional.12.stripquotes yields 12, and plain
          // wrapper.java.additional.12 also yields 12. A non-numeric suffix throws
          // NumberFormatException.
          int index =
              Integer.parseInt(StringUtils
                  .substringBefore(StringUtils.substringAfter((String) property.getKey(), "wrapper.java.additional."), "."));
          maxIndex = index > maxIndex ? index : maxIndex;
        }
      }
      // This is the first unused index, for example 13 when the highest is 12, or 1 when no such
      // keys exist.
      maxIndex++;

      fileReader = new FileReader(wrapperFile);
      bufferedReader = new BufferedReader(fileReader);
      fileWriter = new FileWriter(tempWrapperFile);
      bufferedWriter = new BufferedWriter(fileWriter);

      String line;
      // override wrapper properties or append new ones
      while ((line = bufferedReader.readLine()) != null) {
        String keyToRemove = null;
        boolean ignoreLine = false;
        for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
          // A matching line is dropped, and the new entry takes the next fresh index rather than
          // reusing the old one.
          if (StringUtils.contains(line, String.format("-D%s=", entry.getKey()))) {
            bufferedWriter.append(buildProperty(maxIndex, entry.getKey(), entry.getValue()));
            bufferedWriter.newLine();
            maxIndex++;
            ignoreLine = true;
            keyToRemove = entry.getKey();
            break;
          }
        }
        if (keyToRemove != null) {
          // This removes the key from the caller's map, so the map must be modifiable. Later lines
          // with the same key are copied unchanged.
          propertyMap.remove(keyToRemove);
        }
        if (!ignoreLine) {
          bufferedWriter.append(line);
          bufferedWriter.newLine();
        }
      }
      // Only keys that no line matched are left here.
      for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
        bufferedWriter.append(buildProperty(maxIndex, entry.getKey(), entry.getValue()));
        bufferedWriter.newLine();
        maxIndex++;
      }
      // The streams are closed before the move so that no handle stays open on either file.
      bufferedReader.close();
      bufferedWriter.flush();
      bufferedWriter.close();
      fileReader.close();
      fileWriter.close();
      propertiesStream.close();
      Files.move(tempWrapperFile.toPath(), wrapperFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      IOUtils.closeQuietly(bufferedReader);
      IOUtils.closeQuietly(fileReader);
      IOUtils.closeQuietly(bufferedWriter);
      IOUtils.closeQuietly(fileWriter);
      IOUtils.closeQuietly(propertiesStream);
      // After a successful move the temp path no longer exists, so this only removes it when an
      // exception occurred.
      tempWrapperFile.delete();
    }
  }


  /**
   * For example, (13, "foo", "bar") gives wrapper.java.additional.13=-Dfoo=bar.
   */
  private static String buildProperty(int index, String key, String value) {
    return String.format("wrapper.java.additional.%s=-D%s=%s", index, key, value);
  }



  private static boolean isWrapperAdditionalJavaProperty(String propertyKey) {
    return propertyKey.startsWith("wrapper.java.additional.");
  }

}
