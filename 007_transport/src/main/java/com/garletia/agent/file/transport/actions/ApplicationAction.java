/*
 * Classifies files by extension and builds actions that either deploy an application artifact or
 * apply a configuration change. The application is named after the file name minus its extension.
 * Callers use isArtifact (.jar), isConfiguration (.json or .yml) and isDeployed to choose between
 * the deploy and configurationChange factories. Subclasses implement execute and call
 * getConfiguration, which finds name.json or name.yml, reads it as UTF-8 and parses it into a map
 * of maps with a loader chosen by extension. A read failure gives an empty map, but a parse error,
 * or both formats being present, is thrown on to execute.
 */
package com.garletia.agent.file.transport.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.Files;
import com.garletia.agent.services.AdministrationService;
import com.garletia.agent.services.ApplicationService;
import com.garletia.agent.services.MuleAgentService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public abstract class ApplicationAction {

    private static final String ARTIFACT_EXTENSION = "jar";
    private static final String JSON_EXTENSION = "json";
    private static final String YAML_EXTENSION = "yml";
    private static final Logger LOGGER = LogManager.getLogger(ApplicationAction.class);
    /**
     * The artifact or configuration file this action works on; its name sets the application name
     * and its parent is the fallback configuration directory.
     */
    private final Path actionResourceFilePath;

    ApplicationAction(Path path) {
        this.actionResourceFilePath = path;
    }

    /**
     * For /drop/orders.jar this looks up "orders" and counts any non-null result as deployed.
     */
    public static boolean isDeployed(ApplicationService applicationService, Path path) {
        return applicationService.getApplication(getApplicationName(path)) != null;
    }

    public static boolean isArtifact(Path path) {
        return kind(path) == FileKind.ARTIFACT;
    }

    public static boolean isConfiguration(Path path) {
        return kind(path) == FileKind.CONFIGURATION;
    }

    /**
     * Prefers name.json and otherwise returns name.yml even when that file is missing, so callers
     * must check existence again; with neither file present, dir/orders.yml comes back.
     */
    private static Path getConfigurationFilePath(String applicationName, Path directoryPath) {
        Path jsonPath = directoryPath.resolve(String.format("%s.%s", applicationName, JSON_EXTENSION));
        Path yamlPath = directoryPath.resolve(String.format("%s.%s", applicationName, YAML_EXTENSION));
        final boolean isJsonAvailable = jsonPath.toFile().exists();
        final boolean isYamlAvailable = yamlPath.toFile().exists();
        // Both formats together are rejected rather than one being picked; getConfiguration does
        // not catch this, so it reaches the subclass's execute.
        if (isJsonAvailable && isYamlAvailable) {
            throw new IllegalStateException(String.format("Cannot use %s and %s configuration at the same time", JSON_EXTENSION, YAML_EXTENSION));
        }
        return isJsonAvailable ? jsonPath : yamlPath;
    }

    /**
     * Only the last extension is stripped: "orders.v2.jar" gives "orders.v2".
     */
    private static String getApplicationName(Path path) {
        return Files.getNameWithoutExtension(path.getFileName().toString());
    }

    /**
     * Guava returns the text after the last dot, or an empty string when there is none, which
     * falls to UNKNOWN; matching is case-sensitive, so "APP.JAR" and "app.yaml" are UNKNOWN too.
     */
    private static FileKind kind(Path path) {
        String extension = Files.getFileExtension(path.toString());
        FileKind kind;
        switch (extension) {
            case YAML_EXTENSION:
            case JSON_EXTENSION:
                kind = FileKind.CONFIGURATION;
                break;
            case ARTIFACT_EXTENSION:
                kind = FileKind.ARTIFACT;
                break;
            default:
                kind = FileKind.UNKNOWN;
        }
        return kind;
    }

    /**
     * configurationPath is the directory searched first for this artifact's configuration.
     */
    public static ApplicationAction deploy(Path path, Path configurationPath) {
        return new DeploymentAction(path, configurationPath);
    }

    public static ApplicationAction configurationChange(Path path, Map<String, MuleAgentService> services) {
        return new ChangeConfigurationAction(path, services);
    }

    public abstract void execute(ApplicationService applicationService, AdministrationService administrationService);

    protected Path getActionResourceFilePath() {
        return actionResourceFilePath;
    }

    String getApplicationName() {
        return getApplicationName(actionResourceFilePath);
    }

    /**
     * When the Optional is empty, both lookups below use the same parent directory.
     */
    protected Map<String, Map> getConfiguration(Optional<Path> maybeAlternativeConfigurationDirectoryPath) {
        Map<String, Map> configuration = Collections.emptyMap();

        String applicationName = getApplicationName(actionResourceFilePath);
        // For /drop/orders.jar with /conf given, this tries /conf/orders.json, then
        // /conf/orders.yml, before falling back to /drop.
        Path configurationPath = getConfigurationFilePath(applicationName, maybeAlternativeConfigurationDirectoryPath.orElse(actionResourceFilePath.getParent()));
        // Fall back to the directory holding the resource file
        if (!configurationPath.toFile().exists()) {
            configurationPath = getConfigurationFilePath(applicationName, actionResourceFilePath.getParent());
        }

        // Checked again because getConfigurationFilePath can hand back a yml path that does not
        // exist.
        if (configurationPath.toFile().exists()) {
            LOGGER.info("Configuration file exists: {}", configurationPath.toAbsolutePath().toString());
            try {
                String content = new String(java.nio.file.Files.readAllBytes(configurationPath), StandardCharsets.UTF_8);
                // Only IOException is caught, so parse failures from either loader propagate to
                // execute.
                configuration = ConfigurationLoader.getLoader(configurationPath).load(content);
            } catch (IOException e) {
                LOGGER.error("Error reading configuration file {}", configurationPath, e);
            }
        }

        return configuration;
    }

    private enum FileKind {
        ARTIFACT, CONFIGURATION, UNKNOWN
    }

    public interface ConfigurationLoader {
        /**
         * The path here always ends in json or yml, because getConfigurationFilePath only builds
         * those two names.
         */
        static ConfigurationLoader getLoader(Path path) {
            String extension = Files.getFileExtension(path.toString());
            ConfigurationLoader loader;
            switch (extension) {
                case JSON_EXTENSION:
                    loader = new JsonConfigurationLoader();
                    break;
                case YAML_EXTENSION:
                    loader = new YamlConfigurationLoader();
                    break;
                default:
                    throw new IllegalArgumentException("Configuration type not supported");
            }
            return loader;
        }

        @SuppressWarnings("WeakerAccess")
        Map<String, Map> load(String content);
    }

    @SuppressWarnings({"unchecked", "rawtypes", "rawtypes"})
    private static class JsonConfigurationLoader implements ConfigurationLoader {
        @SuppressWarnings("unchecked")
        @Override
        public Map<String, Map> load(String content) {
            try {
                // A zero-length file yields no configuration instead of reaching Jackson as input
                // with no content.
                if (StringUtils.isEmpty(content)) {
                    return Collections.emptyMap();
                }
                ObjectMapper mapper = new ObjectMapper();
                // Parses into a raw Map; a top-level JSON array or scalar fails mapping and is
                // wrapped below.
                return mapper.readValue(content, Map.class);
            } catch (JsonProcessingException exception) {
                // Wrapped in an unchecked exception so it passes through load's signature without
                // a throws clause.
                throw new ConfigurationLoaderException("Error parsing configuration", exception);
            }
        }
    }

    private static class YamlConfigurationLoader implements ConfigurationLoader {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Map<String, Map> load(String content) {
            // SafeConstructor limits parsing to standard YAML types, so the document cannot name
            // Java classes to instantiate (nor be given a java.util.Map root tag through loadAs).
            Yaml yaml = new Yaml(new SafeConstructor());
            Map<String, Map> result = yaml.load(content);
            // SnakeYAML returns null for an empty document, which is mapped to an empty map here.
            return result != null ? result : Collections.emptyMap();
        }
    }

    /**
     * Unchecked, so the ConfigurationLoader interface needs no checked exceptions.
     */
    private static class ConfigurationLoaderException extends RuntimeException {
        ConfigurationLoaderException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
