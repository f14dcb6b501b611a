/*
 * Reads the keystore password from a YAML descriptor by parsing the whole file into nested maps
 * and walking globalConfiguration, then security, then keyStorePassword. The file is read again on
 * every call to getKeystorePassword. A missing level along that path gives null, while a missing
 * file raises FileNotFoundException.
 */
package com.garletia.agent.configuration.descriptor;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Reads Mule Agent descriptor
 */
public class MuleAgentDescriptorWrapper {

    private static final String KEYSTORE_PASSWORD_KEY = "keyStorePassword";
    private static final String GLOBAL_CONFIGURATION_KEY = "globalConfiguration";
    private static final String SECURITY_KEY = "security";

    private String descriptorFilePath;

    private MuleAgentDescriptorWrapper(String descriptorFilePath) {
        this.descriptorFilePath = descriptorFilePath;
    }

    public static MuleAgentDescriptorWrapper create(String descriptorFilePath) {
        return new MuleAgentDescriptorWrapper(descriptorFilePath);
    }

    private Map getSecurityConfiguration() throws FileNotFoundException {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);

        Representer representer = new CustomRepresenter();

        Yaml yaml = new Yaml(representer, dumperOptions);

        // The reader is opened outside the try, so a missing file throws to the caller before
        // anything needs closing.
        FileReader reader = new FileReader(descriptorFilePath); // TODO: Validate existence of file
        Map configuration;
        try {
            configuration = (Map)yaml.load(reader);
        } finally {
            // closeQuietly swallows close errors, so a close failure cannot replace the load
            // result or the load exception.
            IOUtils.closeQuietly(reader);
        }

        // An empty YAML document loads as null. Each cast assumes a mapping at that level, so a
        // scalar there throws ClassCastException.
        Map globalConfiguration = (configuration == null) ? null : (Map) configuration.get(GLOBAL_CONFIGURATION_KEY);

        return (globalConfiguration == null) ? null : (Map) globalConfiguration.get(SECURITY_KEY);
    }

    public char[] getKeystorePassword() throws FileNotFoundException {
        Map securityConfiguration = getSecurityConfiguration();

        Object password = (securityConfiguration == null) ? null : securityConfiguration.get(KEYSTORE_PASSWORD_KEY);
        // String.valueOf also accepts non-string scalars: an unquoted 1234 loads as an Integer and
        // becomes the chars '1','2','3','4'.
        return (password == null) ? null : String.valueOf(password).toCharArray();
    }
}
