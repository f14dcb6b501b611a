/*
 * Command-line entry point of the agent setup script, and the base for installers that unpack the
 * agent plugin into a Mule installation. main parses the arguments and reduces them to one mode
 * string. It first handles the standalone modes: encrypting or decrypting a single value,
 * encrypting the passwords inside conf/mule-agent.yml, decrypting and printing that file, or
 * printing help. Each of these modes ends the process with System.exit. Any other mode checks the
 * Mule home, conf and server-plugins folders and hands them to the matching ScriptOption.
 * installAgentPlugin lets an instance replace the unpacked plugin inside its pluginsFolder.
 */
package com.garletia.agent.installer;

import com.garletia.agent.configuration.Environment;
import com.garletia.agent.configuration.descriptor.ConfigurationEncryptor;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptorWrapper;
import com.garletia.agent.configuration.descriptor.YamlBuilder;
import com.garletia.agent.configuration.encryption.EncryptionServiceBuilder;
import com.garletia.agent.configuration.properties.MasterPasswordProperty;
import com.garletia.agent.exception.AgentException;
import com.garletia.agent.exception.MasterPasswordNotFoundException;
import com.garletia.agent.installer.commands.CommandLineOptions;
import com.garletia.agent.installer.commands.builders.AmcSetupOptionsBuilder;
import com.garletia.agent.installer.encryption.EncryptionCommandExecutor;
import com.garletia.agent.installer.encryption.KeystoreAliasPasswordEncryptionCommand;
import com.garletia.agent.installer.encryption.KeystorePasswordEncryptionCommand;
import com.garletia.agent.installer.encryption.ProxyPasswordEncryptionCommand;
import com.garletia.agent.services.EncryptionService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;

import static com.garletia.agent.installer.InstallerUtils.debug;
import static com.garletia.agent.installer.InstallerUtils.error;
import static com.garletia.agent.installer.InstallerUtils.getMandatoryFolder;
import static com.garletia.agent.installer.InstallerUtils.info;
import static com.garletia.agent.installer.InstallerUtils.isDecryptMode;
import static com.garletia.agent.installer.InstallerUtils.isEncryptMode;
import static com.garletia.agent.installer.InstallerUtils.isHelpMode;
import static com.garletia.agent.installer.InstallerUtils.readPassword;
import static com.garletia.agent.installer.InstallerUtils.unzip;

public abstract class AgentInstaller implements ScriptInstaller {

    public static final String MULE_AGENT_DESCRIPTOR_FILE = "mule-agent.yml";
    public static final String MULE_AGENT_PLUGIN = "mule-agent-plugin";
    public static final String MULE_AGENT_PLUGIN_JAR = "mule-agent-plugin.jar";
    public static final String PLUGINS_FOLDER = "server-plugins";
    public static final String CONF_FOLDER = "conf";
    /**
     * Installation folders set by the constructor; installAgentPlugin works only inside
     * pluginsFolder.
     */
    protected File muleHome;
    protected File confFolder;
    protected File pluginsFolder;
    protected Path muleAgentDescriptorPath;

    public AgentInstaller(File muleHome, File confFolder, File pluginsFolder) {
        this.muleHome = muleHome;
        this.confFolder = confFolder;
        this.pluginsFolder = pluginsFolder;
    }

    public static void main(String[] args) throws IOException {
        try {
            InstallerMessages.loadMessages();

            System.out.println(InstallerMessages.title());

            Options options = getOptions();

            CommandLineParser parser = new ExtendedParser(true);

            CommandLine commandLine = parser.parse(options, args);

            // getMode tests the options in a fixed order, so when several are given the first of
            // H, I, S, U, E and decrypt wins; with none of them it returns HELP.
            String mode = getMode(commandLine);

            // Resolved against the working directory rather than --mule-home: a run from
            // /opt/mule/bin reads /opt/mule/conf/mule-agent.yml.
            String configurationFilename = Paths.get("..", "conf", MULE_AGENT_DESCRIPTOR_FILE).toString();

            // Support for encryption.
            invokeEncryptValueIfNeeded(mode, commandLine.getOptionValues(CommandLineOptions.ENCRYPT.getShortOption()));
            // The order of these calls matters. The single-value variants run first and exit when
            // their option carries a value, so a value given with the encrypt or decrypt option
            // never triggers the whole-file pass. Without a value they return, and the file
            // variants below handle the mode.
            invokeDecryptValueIfNeeded(mode, commandLine.getOptionValues(CommandLineOptions.DECRYPT.getLongOption()));
            invokeEncryptIfNeeded(mode, configurationFilename);
            invokeDecryptIfNeeded(mode, configurationFilename);

            // Reached only when no encryption mode ran, since those exit. Help is printed before
            // any folder is checked, so it works without a Mule installation.
            if (isHelpMode(mode)) {
                String header = "\n" +
                        "To run this script:\n" +
                        "- If you are not running this script under your MULE_HOME/bin folder please point to the corresponding Mule installation using the parameter --mule-home\n" +
                        "- Choose the mode to run\n" +
                        "\n" +
                        "Example: java -jar agent-setup.jar --mule-home /home/Users/mule-3.6.0 -H aca38879-ad5a-4f34-ab4e-298a24ebaeb myMule \n";
                String footer = "";
                // The environment option is left out of the printed list but stays in options, so
                // it is still accepted when parsing.
                HelpFormatter formatter = new HiddenArgumentHelpFormatter("environment");
                formatter.setWidth(160);
                formatter.printHelp("Mule Agent Installer", header, options, footer, true);
                System.exit(0);
            }

            System.out.println(InstallerMessages.useHelp());

            String muleHome = getMuleHome(commandLine);

            // Each of the three folders must already exist; getMandatoryFolder receives the
            // message to report for the one that is missing.
            File muleHomeFolder = getMandatoryFolder(new File(muleHome), InstallerMessages.noMuleHomeProvidedMessage());
            File confFolder = getMandatoryFolder(new File(muleHome, CONF_FOLDER), InstallerMessages.unExistentConfFolderMessage());
            File pluginsFolder = getMandatoryFolder(new File(muleHome, PLUGINS_FOLDER), InstallerMessages.unExistentPluginsFolderMessage());

            // The upper-cased mode selects the ScriptOption, which then runs against the three
            // checked folders and the full parsed command line.
            ScriptOption.thatMatchesWith(mode.toUpperCase()).runOn(muleHomeFolder, confFolder, pluginsFolder, commandLine);

        } catch (ParseException e) {
            // A parse failure reports only a short message, while any other failure prints its
            // stack trace; System.exit calls inside the try end the JVM and are not caught here.
            error("Invalid options");
            error(InstallerMessages.endOfScriptMessage());
        } catch (Throwable t) {
            t.printStackTrace();
            error(InstallerMessages.endOfScriptMessage());
        }

    }

    /**
     * Encrypts the passwords inside the descriptor and exits with 0; encrypt exits with -1 on its
     * own failures, so main never goes past this point in encrypt mode.
     */
    private static void invokeEncryptIfNeeded(String mode, String configurationFilename) {
        if (isEncryptMode(mode)) {
            encrypt(configurationFilename);
            System.exit(0);
        }
    }

    /**
     * Handles encrypt mode when a value follows the option. Only the first value is used; the
     * result is printed and the process exits. With no value it returns, so the whole-file
     * encryption runs instead. Any failure, including a missing master password, exits with -1.
     */
    private static void invokeEncryptValueIfNeeded(String mode, String [] encryptOptions) {
        if (isEncryptMode(mode)) {
            if (encryptOptions == null) return;

            try {
                MasterPasswordProperty masterPasswordProperty = MasterPasswordProperty.newInstance(Environment.getInstance());
                // The master-password check runs before the encryption service is built;
                // orElseThrow is handed the exception carrying the not-found message.
                masterPasswordProperty.orElseThrow(() -> new MasterPasswordNotFoundException(InstallerMessages.decryptionMasterPasswordNotFound()));

                EncryptionService encryptorService = EncryptionServiceBuilder.newInstance().build();

                String plainValue = encryptOptions[0];
                String encryptedValue = encryptorService.encrypt(plainValue);
                info(String.format("The encrypted value to paste on the mule-agent.yml file is: '%s'", encryptedValue));
                System.exit(0);
            } catch (Exception ex) {
                error(InstallerMessages.encryptionError(ex));
                error(InstallerMessages.endOfScriptMessage());
                System.exit(-1);
            }
        }
    }

    /**
     * Mirrors the encrypt-value path. In decrypt mode the first value of the decrypt option is
     * decrypted and printed, then the process exits. Without a value it returns, so the descriptor
     * file is decrypted instead. Errors use the same encryption-error message and exit with -1.
     */
    private static void invokeDecryptValueIfNeeded(String mode, String [] decryptOptions) {
        if (isDecryptMode(mode)) {
            if (decryptOptions == null) return;

            try {
                MasterPasswordProperty masterPasswordProperty = MasterPasswordProperty.newInstance(Environment.getInstance());
                masterPasswordProperty.orElseThrow(() -> new MasterPasswordNotFoundException(InstallerMessages.decryptionMasterPasswordNotFound()));

                EncryptionService encryptorService = EncryptionServiceBuilder.newInstance().build();

                String encryptedValue = decryptOptions[0];
                String plainValue = encryptorService.decrypt(encryptedValue);
                info(String.format("Plain value: '%s'", plainValue));
                System.exit(0);
            } catch (Exception ex) {
                error(InstallerMessages.encryptionError(ex));
                error(InstallerMessages.endOfScriptMessage());
                System.exit(-1);
            }
        }
    }

    /**
     * Decrypts and prints the descriptor, then exits with 0; decrypt exits with -1 on its own
     * failures.
     */
    private static void invokeDecryptIfNeeded(String mode, String configurationFilename) {
        if (isDecryptMode(mode)) {
            decrypt(configurationFilename);
            System.exit(0);
        }
    }

    private static String getMode(CommandLine commandLine) {
        if (commandLine.hasOption("H")) {
            return "H";
        } else if (commandLine.hasOption("I")) {
            return "I";
        } else if (commandLine.hasOption("S")) {
            return "S";
        } else if (commandLine.hasOption("U")) {
            return "U";
        } else if (commandLine.hasOption("E")) {
            return "E";
        } else if (commandLine.hasOption(CommandLineOptions.DECRYPT.getLongOption())) {
            return CommandLineOptions.DECRYPT.getLongOption();
        } else {
            return "HELP";
        }
    }

    /**
     * Without --mule-home the parent of the working directory is used: running from /opt/mule/bin
     * gives /opt/mule, and that same value is logged and returned.
     */
    private static String getMuleHome(CommandLine commandLine) {
        if (commandLine.hasOption("mule-home")) {
            return commandLine.getOptionValue("mule-home");
        } else {
            info("MULE_HOME is set as " + new File(System.getProperty("user.dir")).getParent());
            return new File(System.getProperty("user.dir")).getParent();
        }
    }

    /**
     * Replaces the unpacked plugin. The mule-agent-plugin folder and any mule-agent-plugin.jar in
     * pluginsFolder are deleted first. Then the jar bundled on the installer's classpath is
     * unzipped into that folder.
     */
    public void installAgentPlugin() throws IOException {
        debug(InstallerMessages.installingAgentPlugin());
        File muleAgentPackage = new File(this.pluginsFolder.getPath(), MULE_AGENT_PLUGIN_JAR);
        File muleAgentFolder = new File(this.pluginsFolder.getPath(), MULE_AGENT_PLUGIN);

        cleanUpMuleAgentInstallation(muleAgentPackage, muleAgentFolder);

        unzip(packagedMuleAgent(), muleAgentFolder);
        debug(InstallerMessages.finishUnpack());
    }

    private InputStream packagedMuleAgent() {
        // Reads the jar from the installer's own classpath; getResourceAsStream yields null when
        // the jar is not bundled.
        return AgentInstaller.class.getClassLoader().getResourceAsStream(MULE_AGENT_PLUGIN_JAR);
    }

    private void cleanUpMuleAgentInstallation(File muleAgentPackage, File muleAgentFolder) throws IOException {
        // deleteDirectory returns without error when the folder is absent, so a first install
        // passes through.
        FileUtils.deleteDirectory(muleAgentFolder);
        // the packed plug-in is a file: deleteDirectory refuses it
        java.nio.file.Files.deleteIfExists(muleAgentPackage.toPath());
    }

    public static Options getOptions() {

        // Built with the platform separator: on Unix this gives
        // MULE_HOME/server-plugins/mule-agent-plugin followed by the modules directory name. The
        // builder also receives the accepted environment and region names.
        String pluginPath = "MULE_HOME" + File.separator + PLUGINS_FOLDER + File.separator + MULE_AGENT_PLUGIN;
        String modulesPath = pluginPath + File.separator + Updater.MULE_AGENT_MODULES_DIRECTORY;

        return AmcSetupOptionsBuilder.newInstance(modulesPath, EnvironmentInfo.EnvironmentInfoBuilder.ENVIRONMENT_AVAILABLE, EnvironmentInfo.EnvironmentInfoBuilder.REGION_AVAILABLE).build();
    }

    /**
     * Loads the descriptor and runs the keystore, keystore-alias and proxy password commands, then
     * reports one of three outcomes. An error in any command takes precedence over success. When
     * nothing was encrypted, an informational message says so.
     */
    private static void encrypt(String configurationFilename) {
        try {
            ConfigurationEncryptor configurationEncryptor = buildConfigurationEncryptor(configurationFilename);

            EncryptionCommandExecutor executor = buildEncryptionCommandExecutor(configurationEncryptor);
            executor.execute();

            if (executor.isAnyError()) {
                error(String.format(InstallerMessages.encryptionFailed()));
            } else if (executor.isAnySecretEncrypted()) {
                info(String.format(InstallerMessages.encryptionSuccess()));
            } else {
                info(String.format(InstallerMessages.encryptionNoSecretsEncrypted()));
            }
        } catch (Exception ex) {
            error(InstallerMessages.encryptionError(ex));
            error(InstallerMessages.endOfScriptMessage());
            System.exit(-1);
        }
    }

    private static void decrypt(String configurationFilename) {
        try {
            MasterPasswordProperty masterPasswordProperty = MasterPasswordProperty.newInstance(Environment.getInstance());
            masterPasswordProperty.orElseThrow(() -> new MasterPasswordNotFoundException(InstallerMessages.decryptionMasterPasswordNotFound()));

            EncryptionService encryptorService = EncryptionServiceBuilder.newInstance().build();

            // Loads the descriptor through the YAML wrapper with the encryption service attached,
            // decrypts its passwords and writes the result to System.console(), so this mode needs
            // an interactive console.
            MuleAgentDescriptorWrapper.newInstance(YamlBuilder.newInstance().buildYamlWrapper())
                    .addPasswordEncryptor(encryptorService)
                    .load(configurationFilename)
                    .decryptPasswords()
                    .print(System.console().writer());
            System.console().writer().println();
        } catch (Exception e) {
            // Only the exception message is shown here, without the end-of-script message used by
            // the other failure paths.
            error(e.getMessage());
            System.exit(-1);
        }
    }

    /**
     * Uses the same master-password check and encryption service as the other paths; the loaded
     * descriptor becomes the ConfigurationEncryptor shared by all three commands.
     */
    private static ConfigurationEncryptor buildConfigurationEncryptor(String muleAgentDescriptorFile) throws FileNotFoundException, AgentException {
        MasterPasswordProperty masterPasswordProperty = MasterPasswordProperty.newInstance(Environment.getInstance());
        masterPasswordProperty.orElseThrow(() -> new MasterPasswordNotFoundException(InstallerMessages.decryptionMasterPasswordNotFound()));

        EncryptionService encryptorService = EncryptionServiceBuilder.newInstance().build();

        return MuleAgentDescriptorWrapper
                .newInstance(YamlBuilder.newInstance().buildYamlWrapper())
                .addPasswordEncryptor(encryptorService)
                .load(muleAgentDescriptorFile)
                .toConfigurationEncryptor();
    }

    private static EncryptionCommandExecutor buildEncryptionCommandExecutor(ConfigurationEncryptor configurationEncryptor) {
        // All three commands receive the same ConfigurationEncryptor and are added in keystore,
        // alias, proxy order.
        return EncryptionCommandExecutor.newInstance()
                .addCommand(new KeystorePasswordEncryptionCommand(configurationEncryptor))
                .addCommand(new KeystoreAliasPasswordEncryptionCommand(configurationEncryptor))
                .addCommand(new ProxyPasswordEncryptionCommand(configurationEncryptor));
    }

    /**
     * Prompts twice through readPassword and exits with -1 when the two entries differ, so a
     * caller only receives a confirmed password. The trailing newline goes to System.console(),
     * which also requires an interactive console.
     */
    public static String readPasswordWithConfirmation(String name) {
        String password = readPassword(InstallerMessages.encryptionReadPassword(name), InstallerMessages.encryptionReadPasswordDescription(name));
        String passwordConfirmation = readPassword(InstallerMessages.encryptionReadPasswordConfirmation(name), InstallerMessages.encryptionReadPasswordConfirmationDescription(name));

        if (!password.equals(passwordConfirmation)) {
            error(InstallerMessages.encryptionDifferentPasswordError());
            System.exit(-1);
        }

        System.console().printf("\n");
        return password;
    }
}
