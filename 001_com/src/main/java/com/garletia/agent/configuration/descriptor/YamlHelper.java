/*
 * Writes a map as YAML to a descriptor file through a hidden swap file beside it, so the target is
 * overwritten only after the dumped content passes validation. dumpSafe runs the steps in order:
 * build the swap path, dump with the injected Yaml, validate the swap file, copy it over the
 * target, validate the target, then delete the swap file unless told to keep it.
 */
package com.garletia.agent.configuration.descriptor;

import com.garletia.agent.configuration.descriptor.validator.DescriptorNotEmptyValidator;
import com.garletia.agent.configuration.descriptor.validator.DescriptorValidator;
import com.garletia.agent.configuration.descriptor.validator.YamlDescriptorValidator;
import com.garletia.agent.configuration.descriptor.validator.exception.DescriptorValidationException;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * Not thread safe utility to dump maps to files.
 */
public class YamlHelper {

  protected static final String SWAP_DESCRIPTOR_NAME_FORMAT = ".%s.swp";
  public static final Logger LOGGER = LogManager.getLogger(YamlHelper.class);

  private Yaml yaml;
  /**
   * Run in insertion order by validateDescriptorFile; the constructor registers the emptiness
   * check before the YAML check.
   */
  private List<DescriptorValidator> validators = new ArrayList<>();


  protected YamlHelper(Yaml yaml) {
    this.yaml = yaml;
    this.validators.add(new DescriptorNotEmptyValidator());
    this.validators.add(YamlDescriptorValidator.of(yaml));
  }

  public static YamlHelper of(Yaml yaml) {
    return new YamlHelper(yaml);
  }

  /**
   * Dump a map to a file in a safe way. This does a few things:
   *
   * 1) Write the map to a swap file of the original file (.swp) 2) Validate the swap file (not
   * empty, valid YAML syntax) 3) Copy swp to target location 4) Validate the target file the same
   * way 5) Remove swp file
   *
   */
  public void dumpSafe(Map configuration, Path descriptor) throws IOException {
    dumpSafe(configuration, descriptor, true);
  }

  protected void dumpSafe(Map configuration, Path descriptor, boolean removeSwapFile)
      throws IOException {
    // A null or empty map writes nothing and leaves any existing descriptor and swap file
    // untouched.
    if (configuration == null || configuration.isEmpty()) {
      return;
    }
    Path swap = buildSwapDescriptor(descriptor);
    dumpToFile(configuration, swap);
    // Validating the swap file before copying means a bad dump throws here and never replaces the
    // target; the swap file is then left on disk.
    validateDescriptorFile(swap);
    copyDescriptor(swap, descriptor);
    validateDescriptorFile(descriptor);
    // Passing false keeps the swap file beside the target after a successful dump.
    if (removeSwapFile) {
      Files.delete(swap);
    }
  }

  protected void validateDescriptorFile(Path descriptorFilePath) {
    for (DescriptorValidator validator : validators) {
      try {
        validator.validateDescriptor(descriptorFilePath);
      } catch (Exception validationException) {
        throw new DescriptorValidationException(
            String.format("Validation of YAML descriptor for file %s in safe dump failed",
                descriptorFilePath.getFileName()),
            validationException);
      }
    }
  }

  protected void dumpToFile(Map configuration, Path swap) throws IOException {
    // FileWriter truncates an earlier swap file rather than appending to it.
    try (final FileWriter fileWriter = new FileWriter(swap.toAbsolutePath().toString())) {
      yaml.dump(configuration, fileWriter);
    }
  }

  protected Path buildSwapDescriptor(Path fromDescriptor) {
    // For /etc/agent/app.yml this yields .app.yml.swp, placed in /etc/agent.
    String swapFilename = String.format(YamlHelper.SWAP_DESCRIPTOR_NAME_FORMAT,
        fromDescriptor.getFileName().toString());
    return Paths.get(fromDescriptor.getParent().toString(), swapFilename);
  }

  protected void copyDescriptor(Path source, Path destination) throws IOException {
    // REPLACE_EXISTING lets the copy overwrite an existing descriptor instead of failing with
    // FileAlreadyExistsException.
    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
  }

}
