/*
 * Edits the wrapper.conf file in a given folder, where JVM options sit on numbered
 * wrapper.java.additional lines. Adding rewrites a matching -D line in place under its existing
 * index, then appends the remaining entries with indexes above the highest one found. Removing
 * drops matching lines and renumbers the survivors from 1 with no gaps, carrying suffixed lines
 * along. Both write to a temporary file and move it over wrapper.conf only after every line is
 * written, and both remove matched entries from the caller's map. isPropertySet only reads the
 * file.
 */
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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import static com.garletia.agent.util.WrapperPropertiesUtils.buildProperty;
import static com.garletia.agent.util.WrapperPropertiesUtils.getWrapperAdditionalJavaPropertyIndex;
import static com.garletia.agent.util.WrapperPropertiesUtils.getWrapperAdditionalJavaPropertySuffix;
import static com.garletia.agent.util.WrapperPropertiesUtils.isWrapperAdditionalJavaProperty;
import static com.garletia.agent.util.WrapperPropertiesUtils.isWrapperAdditionalJavaPropertyTruncated;
import static com.garletia.agent.util.WrapperPropertiesUtils.isWrapperAdditionalJavaPropertyWithSuffix;
import static com.garletia.agent.util.WrapperPropertiesUtils.lineContainsEntry;
import static com.garletia.agent.util.WrapperPropertiesUtils.removeDPrefixFromKey;

@Singleton
@Named("internal.service.muleconfiguration")
public class DefaultMuleConfigurationService implements MuleConfigurationService {

    private static final String WRAPPER_CONF_FILE = "wrapper.conf";

    public void addWrapperJavaAdditionalProperty(File confFolder, String name, String value) throws IOException {
        // A fresh mutable map is needed because the bulk method removes matched entries from it.
        Map<String, String> propertyMap = new HashMap<>();
        propertyMap.put(name, value);
        this.addWrapperJavaAdditionalProperties(confFolder, propertyMap);
    }

    public void addWrapperJavaAdditionalProperties(File confFolder, Map<String, String> propertyMap) throws IOException {
        FileInputStream propertiesStream = null;
        BufferedWriter bufferedWriter = null;
        FileWriter fileWriter = null;
        File tempWrapperFile = null;
        try {
            int maxIndex = 0;
            File wrapperFile = new File(confFolder, WRAPPER_CONF_FILE);
            // Created in the system temp directory. If an error stops the run before the move, the
            // finally block deletes it.
            tempWrapperFile = File.createTempFile("wrapper-temp-file", "tmp");
            propertiesStream = new FileInputStream(wrapperFile);
            Properties properties = new Properties();
            // The Properties view is used only to find indexes. The rewrite below works on raw
            // lines, so lines that are not replaced are copied exactly as they were.
            properties.load(propertiesStream);
            Set<Map.Entry<Object, Object>> entries = properties.entrySet();
            for (Map.Entry<Object, Object> property : entries) {
                if (isWrapperAdditionalJavaPropertyTruncated((String) property.getKey())) {
                    int index = getWrapperAdditionalJavaPropertyIndex((String) property.getKey());
                    maxIndex = index > maxIndex ? index : maxIndex;
                }
            }
            // New entries start one past the highest index found. With keys at 1, 2 and 7, the
            // first appended line gets 8 and the next 9. When no key qualifies, numbering starts
            // at 1.
            maxIndex = maxIndex + 1;
            fileWriter = new FileWriter(tempWrapperFile);
            bufferedWriter = new BufferedWriter(fileWriter);
            for (String line : FileUtils.readLines(wrapperFile)) {
                String keyToRemove = null;
                boolean ignoreLine = false;
                // Each requested key is compared with its -D prefix stripped. A line matches when
                // it contains -D, the key and "=" anywhere in it.
                if (isWrapperAdditionalJavaProperty(line)) {
                    for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
                        String key = removeDPrefixFromKey(entry.getKey());
                        int index = getWrapperAdditionalJavaPropertyIndex(line);
                        if (StringUtils.contains(line, String.format("%s%s=", "-D", key))) {
                            // The replacement keeps the line's own index, so changing a value does
                            // not move the option. Because of the break, only the first matching
                            // entry is applied to a line.
                            bufferedWriter.append(buildProperty(index, key, entry.getValue()));
                            bufferedWriter.newLine();
                            ignoreLine = true;
                            keyToRemove = entry.getKey();
                            break;
                        }
                    }
                }
                // Removing the entry stops it from being appended again below. A later line
                // carrying the same key then no longer matches and is copied unchanged.
                if (keyToRemove != null) {
                    propertyMap.remove(keyToRemove);
                }
                if (!ignoreLine) {
                    bufferedWriter.append(line);
                    bufferedWriter.newLine();
                }
            }
            // Entries still in the map had no existing line. They are appended in the map's
            // iteration order, which a HashMap does not fix, each taking the next index.
            for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
                String key = removeDPrefixFromKey(entry.getKey());
                bufferedWriter.append(buildProperty(maxIndex, key, entry.getValue()));
                bufferedWriter.newLine();
                maxIndex++;
            }
            // The writer and the input stream are closed before the move, so the temp file is
            // complete when it replaces wrapper.conf. The quiet closes in finally then do nothing
            // further. If anything throws first, wrapper.conf is left as it was.
            bufferedWriter.flush();
            bufferedWriter.close();
            fileWriter.close();
            propertiesStream.close();
            Files.move(tempWrapperFile.toPath(), wrapperFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            IOUtils.closeQuietly(bufferedWriter);
            IOUtils.closeQuietly(fileWriter);
            IOUtils.closeQuietly(propertiesStream);
            FileUtils.deleteQuietly(tempWrapperFile);
        }
    }

    public void removeWrapperJavaAdditionalProperty(File confFolder, String name, String value) throws IOException {
        Map<String, String> propertyMap = new HashMap<>();
        propertyMap.put(name, value);
        this.removeWrapperJavaAdditionalProperties(confFolder, propertyMap);
    }

    /**
     * Maps the old index of each surviving additional-property line to its new position, counting
     * from 1 in file order. A line matching an entry is left out and that entry is removed, so
     * each entry drops at most one line. Example: lines at 1, 2 and 5, with the one at 2 matched,
     * give {1→1, 5→2}.
     */
    private Map<Integer, Integer> getResequencedIndexesMap(List<String> wrapperFileLines, Map<String, String> propertyMap) {
        Map<Integer, Integer> propertyIndexMap = new HashMap<>();
        int index = 1;
        for (String line : wrapperFileLines.stream().filter(line -> isWrapperAdditionalJavaProperty(line)).collect(Collectors.toList())) {
            String deletedEntryKey = null;
            boolean ignoreLine = false;
            for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
                if (lineContainsEntry(line, entry)) {
                    deletedEntryKey = entry.getKey();
                    ignoreLine = true;
                    break;
                }
            }
            if (!ignoreLine) {
                propertyIndexMap.put(getWrapperAdditionalJavaPropertyIndex(line), index);
                index++;
            } else {
                propertyMap.remove(deletedEntryKey);
            }
        }
        return propertyIndexMap;
    }

    /**
     * Additional-property lines whose index is missing from the resequenced map are dropped. The
     * rest are renumbered, keeping everything after the first "=". Suffixed lines get the new
     * index of their base, and are dropped with it. Other lines are copied as they are.
     * propertyMap is emptied of matched entries.
     */
    public void removeWrapperJavaAdditionalProperties(File confFolder, Map<String, String> propertyMap) throws IOException {
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        File tempWrapperFile = null;
        try {
            File wrapperFile = new File(confFolder, WRAPPER_CONF_FILE);
            tempWrapperFile = File.createTempFile("wrapper-temp-file", "tmp");
            fileWriter = new FileWriter(tempWrapperFile);
            bufferedWriter = new BufferedWriter(fileWriter);
            List<String> wrapperFileLines = FileUtils.readLines(wrapperFile);
            // Computed once from the same line list the loop walks, so the lines and the index map
            // agree.
            Map<Integer, Integer> propertyIndexMap = getResequencedIndexesMap(wrapperFileLines, propertyMap);
            for (String line : wrapperFileLines) {
                if (isWrapperAdditionalJavaProperty(line)) {
                    if (propertyIndexMap.containsKey(getWrapperAdditionalJavaPropertyIndex(line))) {
                        bufferedWriter.append(String.format("wrapper.java.additional.%s=%s", propertyIndexMap.get(getWrapperAdditionalJavaPropertyIndex(line)), StringUtils.substringAfter(line, "=")));
                        bufferedWriter.newLine();
                    }
                    continue;
                }
                if (isWrapperAdditionalJavaPropertyWithSuffix(line)) {
                    if (propertyIndexMap.containsKey(getWrapperAdditionalJavaPropertyIndex(line))) {
                        bufferedWriter.append(String.format("wrapper.java.additional.%s." + getWrapperAdditionalJavaPropertySuffix(line) + "=%s", propertyIndexMap.get(getWrapperAdditionalJavaPropertyIndex(line)), StringUtils.substringAfter(line, "=")));
                        bufferedWriter.newLine();
                    }
                    continue;
                }
                bufferedWriter.append(line);
                bufferedWriter.newLine();
            }
            // The same close-then-move order as in the add path, so a failure leaves wrapper.conf
            // untouched.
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
     * Reports whether any additional-property line contains -D, the key, "=" and the value.
     * propertyKey is matched as given, without the -D stripping the add path applies. Any
     * exception, such as an unreadable file, is printed to standard output and reported as false.
     */
    public boolean isPropertySet(File configurationFolder, String propertyKey, String propertyValue) {
        try {
            File wrapperFile = new File(configurationFolder, WRAPPER_CONF_FILE);
            List<String> wrapperFileLines = FileUtils.readLines(wrapperFile);
            for (String line : wrapperFileLines) {
                if (isWrapperAdditionalJavaProperty(line) &&
                        StringUtils.contains(line, String.format("%s%s=%s", "-D", propertyKey, propertyValue))) {
                    return true;
                }
            }
        } catch (Exception ex) {
            System.out.println("ERROR: " + String.format("Unable to check the value of property %s in %s file, exception %s", propertyKey, WRAPPER_CONF_FILE, ex));
            return false;
        }
        return false;
    }

}
