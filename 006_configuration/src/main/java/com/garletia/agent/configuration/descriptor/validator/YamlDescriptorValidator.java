package com.garletia.agent.configuration.descriptor.validator;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;

import org.yaml.snakeyaml.Yaml;

/**
 * Implements a validator for the YAML descriptor file.
 * The validator runs the provided data into SnakeYaml engine to check
 * for structure and data validity.
 */
public class YamlDescriptorValidator implements DescriptorValidator {

    /**
     * SnakeYAML engine instance
     */
    private Yaml yaml;

    protected YamlDescriptorValidator(Yaml yaml) {
        this.yaml = yaml;
    }

    public static YamlDescriptorValidator of(Yaml yaml) {
        return new YamlDescriptorValidator(yaml);
    }

    /**
     * Runs the descriptor data through SnakeYaml engine
     * which will throw schema and syntax errors.
     * @param descriptorPath instance to validate
     * @throws IOException reading from data stream or file
     */
    @Override
    public void validateDescriptor(Path descriptorPath) throws IOException {
        // FileReader uses the platform default charset, matching the FileWriter in the wrapper's
        // dumpToFile.
        try (FileReader fileReader = new FileReader(descriptorPath.toFile())) {
            // The parsed result is discarded, so only a parse exception matters. An empty or
            // whitespace-only file loads as null without error, leaving emptiness to the other
            // validator.
            this.yaml.load(fileReader);
        }
    }

}
