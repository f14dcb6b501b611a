/*
 * Installs the agent plugin and writes a mule-agent.yml that disables the websocket transport and
 * serves the REST transport on port 9999, with no registration or keystore. It performs no
 * already-configured check, and writeStringToFile replaces any existing descriptor.
 */
package com.garletia.agent.installer;

import static com.garletia.agent.installer.InstallerMessages.insecureEndOfScriptMessage;
import static com.garletia.agent.installer.InstallerUtils.info;
import static java.lang.String.format;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Creates configuration file for an insecure installation
 */
public class InsecureInstaller extends AgentInstaller {

  /**
   * Factory with the same effect as the public constructor.
   */
  public static InsecureInstaller newFor(File muleHome, File confFolder, File pluginsFolder) {
    return new InsecureInstaller(muleHome, confFolder, pluginsFolder);
  }

  public InsecureInstaller(File muleHome, File confFolder, File pluginsFolder) {
    super(muleHome, confFolder, pluginsFolder);
  }

  @Override
  public void install() throws IOException {
    //Copy agent plugin to the plugins folder
    super.installAgentPlugin();

    //Generate yaml configuration file
    FileUtils.writeStringToFile(
        new File(confFolder, "mule-agent.yml")
        , format(
            "---%n"
            + "transports:%n"
            + "  websocket.transport:%n"
            + "    enabled: false%n"
            + "%n"
            + "  rest.agent.transport:%n"
            + "    port: 9999%n"
        )
    );

    // Printed only after the descriptor has been written successfully.
    info(insecureEndOfScriptMessage());
  }
}
