/*
 * Holds the file, environment and directory protocol settings that the properties service reads in
 * doStart and passes to its handler constructors. Each field is configurable with "{}" as its
 * default, though the setters can still assign null, and the service then hands that null to the
 * matching handler.
 */
package com.garletia.agent.services.application.properties.configuration;

import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.services.application.properties.configuration.protocols.DirectoryProtocolConfiguration;
import com.garletia.agent.services.application.properties.configuration.protocols.EnvironmentProtocolConfiguration;
import com.garletia.agent.services.application.properties.configuration.protocols.FileProtocolConfiguration;

public class SupportedProtocolsConfiguration {

    @Configurable("{}")
    private FileProtocolConfiguration file;
    @Configurable("{}")
    private EnvironmentProtocolConfiguration env;
    @Configurable("{}")
    private DirectoryProtocolConfiguration directory;

    public FileProtocolConfiguration getFile() {
        return file;
    }

    public void setFile(FileProtocolConfiguration file) {
        this.file = file;
    }

    public EnvironmentProtocolConfiguration getEnv() {
        return env;
    }

    public void setEnv(EnvironmentProtocolConfiguration env) {
        this.env = env;
    }

    public DirectoryProtocolConfiguration getDirectory() {
        return directory;
    }

    public void setDirectory(DirectoryProtocolConfiguration directory) {
        this.directory = directory;
    }
}
