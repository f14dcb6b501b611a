/*
 * Installs the agent plugin and then sets it up for secured REST access from values typed at the
 * console. It reads the keystore path and password, the truststore path, and the alias and alias
 * password. It checks the alias against the keystore, then copies both stores into the conf
 * folder. Finally it writes mule-agent.yml with the websocket transport disabled and the REST
 * transport on port 9999, using a restSecurity block assembled by addDescriptorLine.
 */
package com.garletia.agent.installer;

import com.garletia.agent.installer.utils.InstallerCertificateUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;

public class SecureInstaller extends AgentInstaller {

  public static final PrintStream out = System.out;

  public SecureInstaller(File muleHome, File confFolder, File pluginsFolder) {
    super(muleHome, confFolder, pluginsFolder);
  }

  /**
   * The plugin is installed before any prompt, so a later failed alias check leaves the plugin in
   * place but no stores copied and no descriptor written.
   */
  @Override
  public void install() throws IOException {
    super.installAgentPlugin();
    out.println(InstallerMessages.secureInstallerDescription());

    //Build descriptor using keyStore options
    StringBuffer buffer = new StringBuffer();
    File keystoreLocation = InstallerUtils.readFileFromConsole("Keystore location", InstallerMessages.keystoreDescription());
    String keystorePassword = InstallerUtils.readPassword("Keystore Password", InstallerMessages.keystorePassword());
    File truststoreLocation = InstallerUtils.readFileFromConsole("Truststore location", InstallerMessages.truststoreDescription());
    String keystoreAlias = InstallerUtils.readFromConsole("Keystore Alias", InstallerMessages.keystoreAlias());
    String keystoreAliasPassword = InstallerUtils.readPassword("Keystore Alias Password", InstallerMessages.keystoreAliasPassword());

    // A failed alias check ends the whole process with exit status 0 before confFolder is changed.
    if(!InstallerCertificateUtils.validateKeystoreAlias(keystoreLocation, keystorePassword, keystoreAlias, keystoreAliasPassword))
      System.exit(0);

    // The keystore keeps its original file name, which is also the name recorded in the
    // descriptor; the truststore is always stored as anypoint-truststore.jks.
    FileUtils.copyFile(keystoreLocation, new File(confFolder, keystoreLocation.getName()));
    FileUtils.copyFile(truststoreLocation, new File(confFolder, "anypoint-truststore.jks"));
    // Each entry is indented six spaces so it nests under restSecurity in the template below, and
    // an empty answer, such as a blank alias password, leaves that key out entirely.
    addDescriptorLine(buffer, "keyStoreFile", keystoreLocation.getName());
    addDescriptorLine(buffer, "keystorePassword", keystorePassword);
    addDescriptorLine(buffer, "keyStoreAlias", keystoreAlias);
    addDescriptorLine(buffer, "keyStoreAliasPassword", keystoreAliasPassword);

    //Create descriptor file
    FileUtils.writeStringToFile(new File(confFolder, "mule-agent.yml"),
                               String.format("---%n" +
                                                 "transports:%n" +
                                                 "  websocket.transport:%n" +
                                                 "    enabled: false%n%n" +
                                                 "  rest.agent.transport:%n" +
                                                 "    restSecurity:%n" +
                                                 "%s" +
                                                 "    port: 9999%n",
                                             buffer.toString()));

    InstallerUtils.info(InstallerMessages.secureSuccessful());
  }

  /**
   * For key keyStoreAlias and value agent, this appends "      keyStoreAlias: agent" followed by
   * the platform line separator.
   */
  private void addDescriptorLine(StringBuffer buffer, String key, String value) {
    if (!value.isEmpty()) {
      buffer.append(String.format("      %s: %s%n", key, value));
    }
  }

}
