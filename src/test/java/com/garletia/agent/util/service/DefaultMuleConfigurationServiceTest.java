/*
 * Checks how the service edits the numbered wrapper.java.additional.N entries of wrapper.conf in a
 * given folder: it updates a key in place, appends a new key, and renumbers the entries after one
 * it removes.
 */
package com.garletia.agent.util.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultMuleConfigurationServiceTest {

  @TempDir
  Path conf;

  @Test
  void addsUpdatesAndRemovesJavaAdditionalProperties() throws Exception {
    Path wrapper = conf.resolve("wrapper.conf");
    Files.write(wrapper, Arrays.asList(
        "wrapper.java.mainclass=Main",
        "wrapper.java.additional.1=-Dmule.a=1",
        "wrapper.java.additional.2=-Dmule.b=2",
        "wrapper.java.additional.2.stripquotes=TRUE",
        "wrapper.java.additional.3=-Dmule.c=3"));
    DefaultMuleConfigurationService service = new DefaultMuleConfigurationService();
    File folder = conf.toFile();

    // The key is accepted both with and without the -D prefix. mule.b already exists, so its value
    // changes in place at number 2 and its stripquotes line stays.
    service.addWrapperJavaAdditionalProperty(folder, "mule.b", "20");
    // A key that is not there yet gets the next free number, 4.
    service.addWrapperJavaAdditionalProperty(folder, "-Dmule.d", "4");
    assertEquals(Arrays.asList(
        "wrapper.java.mainclass=Main",
        "wrapper.java.additional.1=-Dmule.a=1",
        "wrapper.java.additional.2=-Dmule.b=20",
        "wrapper.java.additional.2.stripquotes=TRUE",
        "wrapper.java.additional.3=-Dmule.c=3",
        "wrapper.java.additional.4=-Dmule.d=4"), Files.readAllLines(wrapper));

    // Removing number 2 also drops its stripquotes line, and the entries after it move down one
    // each: 3 becomes 2 and 4 becomes 3.
    service.removeWrapperJavaAdditionalProperty(folder, "mule.b", "20");
    assertEquals(Arrays.asList(
        "wrapper.java.mainclass=Main",
        "wrapper.java.additional.1=-Dmule.a=1",
        "wrapper.java.additional.2=-Dmule.c=3",
        "wrapper.java.additional.3=-Dmule.d=4"), Files.readAllLines(wrapper));

    // Removal needs the whole value: a longer value for the same key stays.
    service.addWrapperJavaAdditionalProperty(folder, "mule.e", "50");
    service.removeWrapperJavaAdditionalProperty(folder, "mule.e", "5");
    assertTrue(Files.readAllLines(wrapper).contains("wrapper.java.additional.4=-Dmule.e=50"));
  }
}
