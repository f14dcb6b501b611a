package com.garletia.agent.configuration.descriptor;

import com.garletia.agent.configuration.descriptor.validator.DescriptorNotEmptyValidator;
import com.garletia.agent.configuration.descriptor.validator.DescriptorValidator;
import com.garletia.agent.configuration.descriptor.validator.YamlDescriptorValidator;
import com.garletia.agent.configuration.descriptor.validator.exception.DescriptorValidationException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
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
 * Wrapper class around {@link Yaml} exposing only required functional methods.
 * Also wraps relevant exceptions to a {@link DescriptorValidationException} for orderly handling.
 */
public class YamlWrapper {

    /**
     * Java format string to build the swap descriptor filename
     */
    protected static final String SWAP_DESCRIPTOR_NAME_FORMAT = ".%s.swp";

    public static final Logger LOGGER = LogManager.getLogger(YamlWrapper.class);

    /**
     * List of validators for descriptor files written by this wrapper
     */
    private List<DescriptorValidator> validators = new ArrayList();

    private Yaml yaml;

    /**
     * Validators run in this order: the file must exist and be non-empty, then it must parse with
     * the same Yaml instance used for writing.
     */
    private YamlWrapper(Yaml yaml) {
        this.yaml = yaml;
        this.validators.add(new DescriptorNotEmptyValidator());
        this.validators.add(YamlDescriptorValidator.of(yaml));
    }

    /**
     * Wraps the supplied {@link Yaml} instance with a wrapper that enforces using
     * a safe dump method.
     * @param yaml instance to wrap around
     * @return wrapper instance that uses built in validation methods.
     */
    public static YamlWrapper newInstance(Yaml yaml) {
        return new YamlWrapper(yaml);
    }

    /**
     * This method returns the internal {@link Yaml} instance used to manage the YAML descriptor file.
     * Note that all the methods of {@link Yaml} are available directly throughout this class
     * except for the dump methods which enforce a safe write mechanism
     * @return internally used Yaml instance
     */
    public Yaml getYaml() {
        return this.yaml;
    }

    public Map<String, Object> load(Reader bufferedReader) {
        return (Map<String, Object>) this.yaml.load(bufferedReader);
    }

    /**
     * This writes straight to the writer with no validation. dumpSafe is the validated route.
     */
    public void dump(Map<String, Object> configuration, Writer output) {
        this.yaml.dump(configuration, output);
    }

    /**
     * Saves the configuration into the descriptor file after
     * running basic validations on its data
     * @param configuration to save
     * @param descriptor file path
     * @throws IOException cannot save or read descriptor
     */
    public void dumpSafe(Map<String, Object> configuration, Path descriptor) throws IOException {
        this.dumpSafe(configuration, descriptor, true);
    }

    /**
     * Overload of called method
     * @param configuration to persist
     * @param descriptor destination
     * @param removeSwapFile normally the temp. file is deleted when no exceptions occur. It can be kept if necessary
     * @throws IOException cannot save or read file
     */
    protected void dumpSafe(Map<String, Object> configuration, Path descriptor, boolean removeSwapFile) throws IOException {
        // A null or empty configuration writes nothing and leaves the existing descriptor file
        // unchanged.
        if (configuration == null || configuration.isEmpty())
            return;

        // first dump to a temp file
        Path swap = this.buildSwapDescriptor(descriptor);
        // Writing to the swap file first means a failed or invalid dump never touches the real
        // descriptor. The swap is validated before any copy.
        this.dumpToFile(configuration, swap);
        this.validateDescriptorFile(swap);

        // then copy to destination
        this.copyDescriptor(swap, descriptor);
        // The destination is validated again after the copy. If this throws, the swap file is not
        // deleted.
        this.validateDescriptorFile(descriptor);

        // remove swap on success
        if (removeSwapFile) {
            // This point is reached only when both validations passed. On any exception above, the
            // swap file stays on disk.
            Files.delete(swap);
        }
    }

    /**
     * Validates the descriptor found in a supplied file
     * by running it through all the validators
     * @param descriptor file path
     * @throws DescriptorValidationException any validator failed
     */
    protected void validateDescriptorFile(Path descriptor) {
        for (DescriptorValidator validator : this.validators) {
            try {
                validator.validateDescriptor(descriptor);
            } catch (Exception e) {
                // The first failing validator's exception, including an IOException, is wrapped,
                // and the remaining validators are skipped.
                throw new DescriptorValidationException(
                        String.format("Validation of YAML descriptor for file %s in safe dump failed", descriptor.getFileName()), e);
            }
        }
    }

    /**
     * Dumps raw descriptor data into target file
     * @param configuration map of configuration descriptor
     * @param descriptor destination path
     * @throws IOException cannot persist the descriptor
     */
    protected void dumpToFile(Map<String, Object> configuration, Path descriptor) throws IOException {
        // FileWriter truncates any existing swap file and uses the platform default charset.
        try (FileWriter fileWriter = new FileWriter(descriptor.toAbsolutePath().toString());) {
            this.yaml.dump(configuration, fileWriter);
        }
    }

    /**
     * Builds the temporary descriptor path.
     * Renames the file a copy of the provided path, adding a prefix and a suffix
     * @param realDescriptor file path
     * @return path to a temporary descriptor file
     */
    protected Path buildSwapDescriptor(Path realDescriptor) {
        // For example, conf/agent.yml gives conf/.agent.yml.swp in the same directory. The path
        // must have a parent, because a bare file name makes getParent return null.
        String swapFilename = String.format(SWAP_DESCRIPTOR_NAME_FORMAT, realDescriptor.getFileName().toString());
        return Paths.get(realDescriptor.getParent().toString(), swapFilename);
    }

    /**
     * Copy descriptor, replacing an existing destination
     * @param source file path
     * @param destination file path
     * @throws IOException cannot read or write file
     */
    protected void copyDescriptor(Path source, Path destination) throws IOException {
        Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
    }
}
