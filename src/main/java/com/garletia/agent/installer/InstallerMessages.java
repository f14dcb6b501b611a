/*
 * Supplies every text of the setup program as a fixed English string returned by a static method;
 * no resource is loaded, so the texts never vary by locale. Methods that take arguments fill them
 * in with String.format or plain concatenation. Prompts come as pairs, one method for the short
 * label and one for the longer description, fitting the two arguments that
 * InstallerUtils.readPassword and readFromConsole print.
 */
package com.garletia.agent.installer;

import java.util.Arrays;
import java.util.List;

/**
 * The texts that the setup program prints: titles, option descriptions, prompts, results and
 * errors.
 */
public final class InstallerMessages {

  /**
   * Private, with the class final, so the texts are reached only through the static methods.
   */
  private InstallerMessages() {
  }

  /** The texts are constants; nothing is loaded. */
  public static void loadMessages() {
  }

  public static String title() {
    return "Mule Agent setup";
  }

  public static String useHelp() {
    return "Use --help to list the options.";
  }

  public static String noMuleHomeProvidedMessage() {
    return "The Mule home folder was not found. Run from MULE_HOME/bin or give --mule-home.";
  }

  public static String unExistentConfFolderMessage() {
    return "The Mule home has no conf folder.";
  }

  public static String unExistentPluginsFolderMessage() {
    return "The Mule home has no server-plugins folder.";
  }

  public static String endOfScriptMessage() {
    return "The setup did not finish.";
  }

  public static String installingAgentPlugin() {
    return "Installing the agent plug-in.";
  }

  public static String finishUnpack() {
    return "The agent plug-in is installed.";
  }

  /**
   * Port 9999 is literal text, not read from any setting; if the transport's port changes, this
   * text must be changed by hand.
   */
  public static String insecureEndOfScriptMessage() {
    return "The agent is installed without security: its REST transport listens on port 9999.";
  }

  public static String secureInstallerDescription() {
    return "Secure installation: give the keystore and truststore that the REST transport uses.";
  }

  public static String keystoreDescription() {
    return "Path of the keystore (JKS) that holds the agent's key and certificate.";
  }

  public static String keystorePassword() {
    return "Password of the keystore.";
  }

  public static String truststoreDescription() {
    return "Path of the truststore (JKS) with the certificates that the agent trusts.";
  }

  public static String keystoreAlias() {
    return "Alias of the agent's key in the keystore.";
  }

  public static String keystoreAliasPassword() {
    return "Password of the key under that alias.";
  }

  /**
   * Repeats the literal port of insecureEndOfScriptMessage, so the two texts must be kept in step.
   */
  public static String secureSuccessful() {
    return "The agent is installed with a secured REST transport on port 9999.";
  }

  public static String hybridDescription() {
    return "Registering this Mule runtime with the platform.";
  }

  public static String invalidCertificate() {
    return "The agent certificate is not signed by the platform's certificate.";
  }

  public static String pluginNotInstalledErrorMessage() {
    return "The agent plug-in is not installed in this Mule home: nothing to update.";
  }

  public static String updateEndOfScriptMessage() {
    return "The agent is updated.";
  }

  public static String agentDescriptorDNSChangedMessage() {
    return "The platform addresses in mule-agent.yml were updated.";
  }

  public static String truststoreNotFoundMessage() {
    return "No truststore to rename.";
  }

  public static String truststoreRenameSuccessMessage() {
    return "The truststore was renamed.";
  }

  /**
   * Fills the name into the text: truststoreExistMessage("a.jks") gives "The truststore a.jks is
   * already in place."
   */
  public static String truststoreExistMessage(String name) {
    return String.format("The truststore %s is already in place.", name);
  }

  /**
   * The arguments fill the two %s in order, old name first: ("old.jks", "new.jks") gives "Renaming
   * the truststore old.jks to new.jks."
   */
  public static String truststoreFileMustBeRenamedMessage(String oldName, String newName) {
    return String.format("Renaming the truststore %s to %s.", oldName, newName);
  }

  /**
   * The property and variable names appear here only as text; this method looks neither of them
   * up.
   */
  public static String decryptionMasterPasswordNotFound() {
    return "No master password: set the system property mule.agent.configuration.password or the "
        + "environment variable AGENT_VAR_master_password.";
  }

  public static String encryptionFailed() {
    return "Some passwords in mule-agent.yml could not be encrypted.";
  }

  public static String encryptionSuccess() {
    return "The passwords in mule-agent.yml are encrypted.";
  }

  public static String encryptionNoSecretsEncrypted() {
    return "No password in mule-agent.yml needed encryption.";
  }

  public static String encryptionDifferentPasswordError() {
    return "The two passwords differ.";
  }

  /**
   * Appends the exception's message as is; an exception without a message gives "Encryption
   * failed: null".
   */
  public static String encryptionError(Exception e) {
    return "Encryption failed: " + e.getMessage();
  }

  /**
   * Formatting with a lone %s returns the name itself, except that a null name becomes the text
   * null.
   */
  public static String encryptionReadPassword(String name) {
    return String.format("%s", name);
  }

  /**
   * Description printed above the label from encryptionReadPassword; together they fill the
   * description and label arguments of InstallerUtils.readPassword.
   */
  public static String encryptionReadPasswordDescription(String name) {
    return String.format("Type the %s.", name);
  }

  /**
   * Label for typing the same password a second time; this class only supplies the text and
   * compares nothing.
   */
  public static String encryptionReadPasswordConfirmation(String name) {
    return String.format("%s (again)", name);
  }

  public static String encryptionReadPasswordConfirmationDescription(String name) {
    return String.format("Type the %s again.", name);
  }

  public static String encryptionSecretSuccess(String name) {
    return String.format("%s encrypted.", name);
  }

  /**
   * Both arguments are placed in order: ("Keystore password", "bad format") gives "Keystore
   * password not encrypted: bad format".
   */
  public static String encryptionSecretFailed(String name, String reason) {
    return String.format("%s not encrypted: %s", name, reason);
  }

  public static String encryptionValueAlreadyEncrypted(String name) {
    return String.format("%s is already encrypted.", name);
  }

  public static String secureMode() {
    return "Install the agent with a REST transport secured by your keystore (asks for it).";
  }

  public static String insecureMode() {
    return "Install the agent with a REST transport without security.";
  }

  public static String hybridManagementMode() {
    return "Register this runtime with the platform, using the registration token and a server name.";
  }

  public static String amcHostConfiguration() {
    return "Address of the platform's console (on-premises installation).";
  }

  public static String mcmHostConfiguration() {
    return "Address of the platform's WebSocket console.";
  }

  public static String csHostConfiguration() {
    return "Address of the platform's core services.";
  }

  public static String authProxyHostConfiguration() {
    return "Address of the platform's authentication proxy.";
  }

  public static String apHostConfiguration() {
    return "Address of the API platform.";
  }

  public static String ccsHostConfiguration() {
    return "Address of the contract caching service.";
  }

  public static String proxyConfiguration() {
    return "HTTP proxy to go through: host, port, and optionally user and password.";
  }

  public static String encryptionConfiguration() {
    return "Encrypt the value with the master password; without a value, encrypt the passwords in "
        + "conf/mule-agent.yml.";
  }

  public static String decryptionConfiguration() {
    return "Decrypt the value with the master password; without a value, print conf/mule-agent.yml "
        + "with its passwords decrypted.";
  }

  public static String muleHomeDescription() {
    return "The Mule home (default: the parent of the working folder).";
  }

  public static String skipGatewayClientIdWrapperUpdate() {
    return "Do not write the client id and secret into conf/wrapper.conf.";
  }

  public static String clientCredentialsEncryptionKeyDescription() {
    return "Key that encrypts the client id and secret written into conf/wrapper.conf.";
  }

  /**
   * Arrays.toString puts the choices in brackets: {"prod", "qa"} gives "Platform environment, one
   * of [prod, qa]."; a null array gives "one of null."
   */
  public static String environmentConfiguration(String[] environments) {
    return "Platform environment, one of " + Arrays.toString(environments) + ".";
  }

  /**
   * Built the same way as environmentConfiguration, from the regions array.
   */
  public static String regionConfiguration(String[] regions) {
    return "Platform region, one of " + Arrays.toString(regions) + ".";
  }

  /**
   * The path is concatenated as given, so a null path prints as null.
   */
  public static String updateAgentMessage(String modulesPath) {
    return "Update the installed agent, keeping the modules in " + modulesPath + ".";
  }

  /**
   * Appends the list's own toString, which for lists built on AbstractCollection prints the paths
   * as [a, b].
   */
  public static String removeOldDiskBufferMessage(List<String> filePaths) {
    return "Remove the disk buffer files of the old agent before updating: " + filePaths;
  }
}
