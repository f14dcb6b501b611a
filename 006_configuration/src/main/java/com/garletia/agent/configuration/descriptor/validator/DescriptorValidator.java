package com.garletia.agent.configuration.descriptor.validator;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Interface that exposes method signature to implement
 * for a validator of the descriptor data structure.
 */
public interface DescriptorValidator {

    /**
     * Throws an exception when descriptor structure is not correct
     * @param descriptorPath instance to validate
     * @throws IOException cannot read from data stream or file
     */
    void validateDescriptor(Path descriptorPath) throws IOException;
}
