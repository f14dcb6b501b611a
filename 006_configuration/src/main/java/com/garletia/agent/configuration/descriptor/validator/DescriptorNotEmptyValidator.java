package com.garletia.agent.configuration.descriptor.validator;

import com.garletia.agent.configuration.descriptor.validator.exception.EmptyDescriptorException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Implementation of {@link DescriptorValidator} interface to
 * check descriptor contents for emptiness.
 */
public class DescriptorNotEmptyValidator implements DescriptorValidator {

    /**
     * The descriptor file must exist and be larger than 0 bytes.
     * @param descriptorFilePath filesystem path to descriptor file
     * @throws IOException file not found or cannot be read
     */
    @Override
    public void validateDescriptor(Path descriptorFilePath) throws IOException {
        File descriptorFile = descriptorFilePath.toFile();

        // isFile rejects directories as well as missing paths, and both are reported as
        // FileNotFoundException.
        if (!descriptorFile.isFile()) {
            throw new FileNotFoundException("Descriptor file not found at " + descriptorFilePath.toAbsolutePath().toString());
        }

        // Only a zero-length file fails this check. Whitespace-only content passes.
        if (descriptorFile.length() <= 0) {
            throw new EmptyDescriptorException();
        }
    }
}
