/*
 * Upgrades an agent plugin that is already installed. The constructor builds a Guice injector from
 * classpath scanning, command-line environment info and mule-agent.yml properties, and takes the
 * descriptor migrator and auth-proxy client provider from it. It also renames a legacy truststore
 * file and sets up the security manager, with FIPS on when the fips option is given. When a proxy
 * client is available, install posts the current version to /mule/servers. It uses the reply to
 * update wrapper properties, descriptor URLs and the truststore. It then backs up the plugin and
 * its modules under tools, reinstalls the plugin, restores the modules and migrates the descriptor
 * from the old version.
 */
package com.garletia.agent.installer;

import com.google.gson.Gson;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.garletia.agent.clients.AuthenticationProxyClient;
import com.garletia.agent.configuration.ConfigurablePropertyModule;
import com.garletia.agent.configuration.common.AuthProxyClientProvider;
import com.garletia.agent.configuration.encryption.EncryptionServiceBuilder;
import com.garletia.agent.exception.AgentEncryptionException;
import com.garletia.agent.installer.keystore.KeyStoreStrategy;
import com.garletia.agent.installer.migrator.DescriptorMigrator;
import com.garletia.agent.installer.request.UpgradeRequest;
import com.garletia.agent.installer.response.EnvironmentUrls;
import com.garletia.agent.installer.response.UpgradeResponse;
import com.garletia.agent.security.AgentSecurityManager;
import com.garletia.agent.security.AgentSecurityManagerBuilder;
import com.garletia.agent.services.MuleConfigurationService;
import com.garletia.agent.util.service.DefaultMuleConfigurationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.StringUtils;
import org.asynchttpclient.Response;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.WireModule;

public class Updater extends AgentInstaller {

  public static final PrintStream out = System.out;
  private static final String MULE_TOOLS_DIRECTORY = "tools";
  private static final String MULE_AGENT_BACKUP = "mule-agent-backup.zip";
  private static final String MULE_AGENT_MODULES_BACKUP = "mule-agent-modules-backup.zip";
  private static final String MULE_AGENT_YML = "mule-agent.yml";
  /**
   * This path is relative to the plugin directory; the contents of this folder survive a reinstall
   * because they are zipped before it and unzipped after it.
   */
  public static final String MULE_AGENT_MODULES_DIRECTORY = "lib" + File.separator + "modules";
  private AuthenticationProxyClient authProxyClient;
  private Gson gson = new Gson();
  private DescriptorMigrator descriptorMigrator;
  private MuleConfigurationService muleConfigurationService;
  private AgentSecurityManager agentSecurityManager;
  private AuthProxyClientProvider authProxyClientProvider;

  /**
   * Construction itself has side effects: the truststore rename runs here and can end the process.
   */
  public Updater(File muleHome, File confDirectory, File pluginsDirectory, CommandLine commandLine) {
    super(muleHome, confDirectory, pluginsDirectory);
    Injector injector = Guice.createInjector(new WireModule(new SpaceModule(new URLClassSpace(getClass()
        .getClassLoader())), new EnvironmentModule(commandLine), new ConfigurablePropertyModule(
        MULE_AGENT_YML, confFolder.getAbsolutePath())));
    this.descriptorMigrator = injector.getInstance(DescriptorMigrator.class);
    renameTruststoreFileIfNeeded(confDirectory);

    boolean isFipsEnabled = commandLine.hasOption("fips");
    this.agentSecurityManager = AgentSecurityManagerBuilder.newInstance().enableFips(isFipsEnabled).build();
    this.authProxyClientProvider = injector.getInstance(AuthProxyClientProvider.class);
    this.muleConfigurationService = new DefaultMuleConfigurationService();
  }
  
  @Override
  public void install() throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException,
      NoSuchAlgorithmException, AgentEncryptionException {
    // The descriptor is loaded once, before any remote call. This same instance supplies the
    // encrypted keystore password and is rewritten by updateEnvironmentURLs.
    MuleAgentYaml descriptorYaml = MuleAgentYaml.newInstance(confFolder, MULE_AGENT_YML);

    // The security manager is initialised before any certificate or cryptography work that
    // buildTrustStore relies on.
    agentSecurityManager.initialize();
    InstallerUtils.info(String.format("Fips enabled: %s", agentSecurityManager.isFipsEnabled()));
    String agentVersion = InstallerUtils.getInstalledAgentVersion(muleHome);
    authProxyClient = authProxyClientProvider.getClient(confFolder.getPath(), agentVersion);

    // If no agent is installed, the process exits with status -1, before any backup or reinstall.
    if (!InstallerUtils.isAgentInstalled(muleHome)) {
      InstallerUtils.error(InstallerMessages.pluginNotInstalledErrorMessage());
      System.exit(-1);
    }

    String currentVersion = InstallerUtils.getInstalledAgentVersion(muleHome);
    // A null client means offline mode: every remote update is skipped, but the backup, reinstall
    // and migration below still run.
    if (authProxyClient != null) {
      UpgradeResponse upgradeResponse = sendHybridUpgradeRequest(currentVersion);
      // A null response, which results from a non-200 reply or a failed request, skips all three
      // remote-driven updates.
      if (upgradeResponse!=null){
          upgradeWithARM(upgradeResponse);
          updateEnvironmentURLs(descriptorYaml, upgradeResponse.getUrls());
          // The keystore password in the descriptor is stored encrypted; it is decrypted with a
          // default EncryptionService and reused as the truststore password.
          String decryptedPassword = EncryptionServiceBuilder.newInstance()
                  .build()
                .decrypt(descriptorYaml.getKeyStorePassword());
          buildTrustStore(upgradeResponse.getCaCertificate(), descriptorYaml.isOnPrem(), decryptedPassword.toCharArray());
      }

    } else {
      InstallerUtils.info("ClientId and ClientSecret not configured/updated. Offline installation.");
    }

    File muleAgentDirectory = new File(pluginsFolder, "mule-agent-plugin");
    File muleAgentModulesDirectory = new File(muleAgentDirectory, MULE_AGENT_MODULES_DIRECTORY);
    File toolsDirectory = new File(muleHome, MULE_TOOLS_DIRECTORY);
    if (!toolsDirectory.exists()) {
      toolsDirectory.mkdir();
    }

    // Both archives are written before installAgentPlugin replaces the plugin. Only the modules
    // archive is unpacked again afterwards, into the fresh plugin's lib/modules.
    InstallerUtils.zip(muleAgentDirectory, new File(toolsDirectory, MULE_AGENT_BACKUP));
    InstallerUtils.zip(muleAgentModulesDirectory, new File(toolsDirectory, MULE_AGENT_MODULES_BACKUP));

    super.installAgentPlugin();
    InstallerUtils.unzip(new FileInputStream(new File(toolsDirectory, MULE_AGENT_MODULES_BACKUP)), new File(
        muleAgentDirectory, MULE_AGENT_MODULES_DIRECTORY));

    // Migration receives the version read before the reinstall, so it knows which descriptor
    // layout it is migrating from.
    descriptorMigrator.migrate(new File(confFolder, MULE_AGENT_YML), currentVersion);
    InstallerUtils.info(InstallerMessages.updateEndOfScriptMessage());

  }

  /**
   * A null or empty certificate returns without touching the truststore. Any failure while
   * building the truststore is logged and swallowed, so install goes on.
   */
  public void buildTrustStore(String caCertificate, boolean onPrem, char[] trustStorePassword) {
      if (StringUtils.isEmpty(caCertificate)) {
        return;
      }
      // The certificate text is turned into a stream by the security manager, and that stream is
      // handed to the KeyStoreStrategy builder.
      InputStream certificateAsInputStream = agentSecurityManager.transformCSRtoCertificate(caCertificate);
      try {
          KeyStoreStrategy keystore = new KeyStoreStrategy.Builder(
                  agentSecurityManager.getCryptographyStrategy(),
                  confFolder,
                  onPrem)
              .addCACertificate(certificateAsInputStream)
                  .build();

          keystore.generateTrustStoreJKS(trustStorePassword);
          InstallerUtils.info(String.format("Truststore file %s updated.", "anypoint-truststore.jks"));
      } catch(Exception e) {
          InstallerUtils.error("Could not build Agent's Truststore. Reason: " + e.getMessage());
      }
  }
  
  /**
   * A non-static inner Guice module that binds a single EnvironmentInfo, built from the command
   * line, as a fixed instance.
   */
  class EnvironmentModule extends AbstractModule {
    EnvironmentInfo environmentInfo;

    EnvironmentModule(CommandLine commandLine) {
      this.environmentInfo = new EnvironmentInfo.EnvironmentInfoBuilder(commandLine).build();
    }

    @Override
    protected void configure() {
      bind(EnvironmentInfo.class).toInstance(this.environmentInfo);
    }
  }
  
  /**
   * A null or empty value adds nothing; for example, a blank client secret produces no entry in
   * the map.
   */
  private void overwriteIfPresent(Map<String, String> wrapperProperties, String key, String newValue) {
    if (newValue != null && !newValue.isEmpty()) {
      wrapperProperties.put(key, newValue);
    }
  }

  /**
   * Collects up to four wrapper properties: client id, client secret and, when URLs are present,
   * the base and analytics URIs. Write failures are only logged.
   */
  private void upgradeWithARM(UpgradeResponse upgradeResponse) {
    Map<String, String> wrapperProperties = new HashMap<String, String>();
    overwriteIfPresent(wrapperProperties, "anypoint.platform.client_id", upgradeResponse.getClientId());
    overwriteIfPresent(wrapperProperties, "anypoint.platform.client_secret", upgradeResponse.getClientSecret());

    if (upgradeResponse.getUrls() != null) {
      overwriteIfPresent(wrapperProperties, "anypoint.platform.base_uri", upgradeResponse.getUrls().getAnypointBaseUrl());
      overwriteIfPresent(wrapperProperties, "anypoint.platform.analytics_base_uri", upgradeResponse.getUrls().getAnalyticsUrl());
    }

    try {
      muleConfigurationService.addWrapperJavaAdditionalProperties(this.confFolder, wrapperProperties);
      InstallerUtils.info("Updated clientId and clientSecret successfully");
    } catch (IOException e) {
      InstallerUtils.error("ClientId and ClientSecret not updated. Reason: " + e.getMessage());
    }
  }

  private void addPropertyIfNewValuePresent(Map<String, String> wrapperProperties, String key,
                                            String newValue) {
    if (newValue != null && !newValue.isEmpty()) {
      wrapperProperties.put(key, newValue);
    }
  }

  /**
   * Returns false without changes when anypoint-truststore.jks already exists (this check comes
   * first) or when truststore.jks is missing. Returns true once a rename has been attempted. An
   * exception during the attempt exits with status 1.
   */
  private boolean renameTruststoreFileIfNeeded(File confFolder) {
    File oldTruststoreFile = new File(confFolder, "truststore.jks");
    File truststoreFile = new File(confFolder, "anypoint-truststore.jks");

    if (truststoreFile.exists()) {
      InstallerUtils.info(InstallerMessages.truststoreExistMessage(truststoreFile.getName()));
      return false;
    }
    if (!oldTruststoreFile.exists()) {
      InstallerUtils.info(InstallerMessages.truststoreNotFoundMessage());
      return false;
    }

    try {
      InstallerUtils.info(InstallerMessages.truststoreFileMustBeRenamedMessage(oldTruststoreFile.getName(),
                                                                truststoreFile.getName()));
      if (oldTruststoreFile.renameTo(truststoreFile))
        InstallerUtils.info(InstallerMessages.truststoreRenameSuccessMessage());
    } catch (Exception e) {
      InstallerUtils.error("File truststore.jks not renamed. Reason: " + e.getMessage());
      System.exit(1);
    }
    return true;
  }

  /**
   * The request carries the installed version and the version read from the manifest. Only an HTTP
   * 200 reply is parsed; any other status logs the code and prints the body. The client is closed
   * on every path, so authProxyClient cannot be used again after this call.
   */
  private UpgradeResponse sendHybridUpgradeRequest(String currentVersion) {
    UpgradeResponse upgradeResponse = null;

    try {
      UpgradeRequest upgradeRequest =
          new UpgradeRequest(currentVersion, InstallerUtils.getAgentVersionFromManifest(currentVersion));

      Response authProxyReply = authProxyClient.post("/mule/servers", upgradeRequest);
      if (authProxyReply.getStatusCode() ==  javax.ws.rs.core.Response.Status.OK.getStatusCode()) {
        upgradeResponse = gson.fromJson(authProxyReply.getResponseBody(), UpgradeResponse.class);
      } else {
        InstallerUtils.error("ClientId and ClientSecret not updated. Reason: Authentication Proxy status: "
            + authProxyReply.getStatusCode());
        out.println(authProxyReply.getResponseBody());
      }
    } catch (Exception e) {
      InstallerUtils.error("ClientId and ClientSecret not updated. Reason: " + e.getMessage());
    } finally {
      authProxyClient.close();
    }

    return upgradeResponse;
  }

  /**
   * Overwrites the console URI with the websocket URL and the endpoint with the auth proxy URL
   * wherever they differ. The descriptor is dumped even when nothing changed, and the change
   * message is shown only when something did.
   */
  private void updateEnvironmentURLs(MuleAgentYaml descriptorYaml, EnvironmentUrls urls) {
    if (urls == null) {
      return;
    }
    File descriptor = new File(confFolder, MULE_AGENT_YML);
    boolean isConfigFileChanged = false;
    try {
      String consoleUri = descriptorYaml.getConsoleUri();
      if (!consoleUri.equals(urls.getMcmWebsocketUrl())) {
        descriptorYaml.setConsoleUri(urls.getMcmWebsocketUrl());
        isConfigFileChanged = true;
      }

      String proxyEndpoint = descriptorYaml.getEndpoint();
      if (!proxyEndpoint.equals(urls.getAuthProxyUrl())) {
        isConfigFileChanged = true;
        descriptorYaml.setEndpoint(urls.getAuthProxyUrl());
      }

      descriptorYaml.dump();
      if (isConfigFileChanged)
        InstallerUtils.info(InstallerMessages.agentDescriptorDNSChangedMessage());
    } catch (IOException e) {
      System.out.println("Error while processing descriptor file for update");
      e.printStackTrace();
    }
  }
}
