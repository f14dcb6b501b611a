/*
 * Registers a runtime with a remote console during installation and writes the agent's
 * configuration from the result. The constructor reads all command-line options once: token and
 * name, WSS flag, proxy, environment, FIPS and encryption key. install() then stops if a
 * descriptor already exists, installs the plugin, generates a key pair and CSR, and posts the
 * registration. From the response it builds the keystore, writes wrapper properties for gateway or
 * unified runtimes, and finally writes mule-agent.yml. Because the descriptor is written last, a
 * failure earlier leaves no descriptor, so the already-configured check does not block a rerun.
 */
package com.garletia.agent.installer;

import static com.garletia.agent.installer.InstallerCommon.PROXY_AUTHENTICATION_CONFIG_TEMPLATE;
import static com.garletia.agent.installer.InstallerCommon.PROXY_CONFIG_TEMPLATE;
import static com.garletia.agent.installer.InstallerMessages.hybridDescription;
import static com.garletia.agent.installer.InstallerUtils.error;
import static com.garletia.agent.installer.InstallerUtils.getAgentVersionFromManifest;
import static com.garletia.agent.installer.InstallerUtils.getInstalledAgentVersion;
import static java.lang.String.format;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.garletia.agent.configuration.encryption.EncryptionServiceBuilder;
import com.garletia.agent.domain.RuntimeEnvironment;
import com.garletia.agent.exception.AgentEncryptionException;
import com.garletia.agent.exception.CredentialEncryptionNotSupportedException;
import com.garletia.agent.installer.coreservices.Credentials;
import com.garletia.agent.installer.keystore.KeyStoreStrategy;
import com.garletia.agent.installer.request.HybridRegistrationRequest;
import com.garletia.agent.installer.request.RegistrationRequestBody;
import com.garletia.agent.installer.request.RegistrationRequestBodyBuilder;
import com.garletia.agent.installer.response.RegistrationResponse;
import com.garletia.agent.installer.utils.InstallerCoreServicesUtils;
import com.garletia.agent.security.AgentSecurityManager;
import com.garletia.agent.security.AgentSecurityManagerBuilder;
import com.garletia.agent.security.model.KeyPairWrapper;
import com.garletia.agent.services.EncryptionService;
import com.garletia.agent.services.MuleConfigurationService;
import com.garletia.agent.services.RuntimeVersionService;
import com.garletia.agent.util.DefaultLicenseService;
import com.garletia.agent.util.DefaultRuntimeVersionService;
import com.garletia.agent.util.service.DefaultMuleConfigurationService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.Proxy;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.bouncycastle.operator.OperatorCreationException;

public class HybridInstaller extends AgentInstaller {
  /**
   * Classpath resource loaded as the CA certificate for on-prem environments, replacing the one in
   * the registration response.
   */
  public static final String ON_PREM_ROOT_PEM = "onPrem-root.pem";
  /**
   * Sent as the agent version header on registration and as the user agent when fetching
   * credentials from core services.
   */
  private static final String USER_AGENT = "Mozilla/5.0";
  private final String agentName;
  private final ProxyInfo proxyInfo;
  private final EnvironmentInfo environmentInfo;
  private final String encryptionKey;
  /**
   * First value of the H option, or null when the option is absent; install rejects null through
   * validateAmcToken.
   */
  private String amcToken;
  private boolean isGatewayRuntime;
  private boolean isUnifiedRuntime;
  private boolean skipGatewayClientIdConf;
  /**
   * The initialiser is always overwritten in the constructor. Only an exact first WSS value of
   * "false" disables it: -WSS false gives false, but -WSS FALSE gives true because equals is
   * case-sensitive.
   */
  private boolean activateWss = Boolean.TRUE;
  private RuntimeVersionService runtimeVersionService = new DefaultRuntimeVersionService(new DefaultLicenseService());
  private MuleConfigurationService muleConfigurationService = new DefaultMuleConfigurationService();
  /**
   * Built in the constructor with the FIPS flag; install calls initialize before generating
   * passwords or keys.
   */
  private AgentSecurityManager agentSecurityManager;
  private EncryptionService encryptorService;

  public HybridInstaller(File muleHome, File confFolder, File pluginsFolder, CommandLine commandLine) {
    super(muleHome, confFolder, pluginsFolder);

    // Runtime type is probed once here and later decides whether install writes wrapper
    // properties.
    isGatewayRuntime = runtimeVersionService.isGateway(muleHome.getPath());
    isUnifiedRuntime = runtimeVersionService.isUnifiedRuntime(runtimeVersionService.getRuntimeVersion(muleHome.getPath()));

    // With "-H tok name", index 0 is the token and index 1 the name; a single value leaves
    // agentName null, which install rejects.
    String[] amcAuthOptions = commandLine.getOptionValues("H");
    amcToken = amcAuthOptions != null ? amcAuthOptions[0] : null;
    agentName = amcAuthOptions != null && amcAuthOptions.length > 1 ? amcAuthOptions[1] : null;
    String[] wssOptions = commandLine.getOptionValues("WSS");
    activateWss = wssOptions == null || !String.valueOf(Boolean.FALSE).equals(wssOptions[0]);
    proxyInfo = new ProxyInfo.ProxyInfoBuilder(commandLine).build();
    environmentInfo = new EnvironmentInfo.EnvironmentInfoBuilder(commandLine).build();

    final boolean isFipsEnabled = commandLine.hasOption("fips");

    agentSecurityManager = AgentSecurityManagerBuilder.newInstance().enableFips(isFipsEnabled).build();

    skipGatewayClientIdConf = commandLine.hasOption("skip-gateway-clientid");
    // Null when the option is absent; passed as is to the runtime encrypter builder.
    encryptionKey = commandLine.getOptionValue("encryption-key");
    encryptorService = EncryptionServiceBuilder.newInstance().build();
  }

  /**
   * Returns null instead of throwing when credential encryption is unsupported for this version,
   * after printing the reason; install then stores the client id and secret unencrypted.
   */
  private RuntimeEncrypter buildRuntimeEncrypter(String muleVersion) throws CredentialEncryptionNotSupportedException {
    RuntimeEncrypter runtimeEncrypter = null;
    try {
      runtimeEncrypter = RuntimeEncrypterBuilder.newInstance()
          .addRuntimeVersionService(runtimeVersionService)
          .addMuleVersion(muleVersion)
          .addEncryptionKey(encryptionKey)
          .build();
    } catch (CredentialEncryptionNotSupportedException e) {
      info(e.getMessage());
    }
    return runtimeEncrypter;
  }

  /**
   * The CSR comes from the same key pair that generateKeystoreFiles later stores alongside the
   * signed certificate, so both calls must receive the same wrapper.
   */
  private RegistrationRequestBody buildRegistrationRequestBody(KeyPairWrapper keyPair, String muleVersion, String gatewayVersion, String agentVersion) throws Exception {
    return RegistrationRequestBodyBuilder.create()
        .withCSR(agentSecurityManager.generateAgentCertificateSigningRequest(keyPair))
        .withMuleVersion(muleVersion)
        .withGatewayVersion(gatewayVersion)
        .withMuleLabel(agentName)
        .withAgentVersion(agentVersion)
        .build();
  }

  private Proxy buildProxy() {
    return ProxyBuilder.newInstance()
        .addProxyInfo(proxyInfo)
        .build();
  }

  private Authenticator buildAuthenticator() {
    return AuthenticatorBuilder.newInstance()
        .addProxyInfo(proxyInfo)
        .build();
  }

  /**
   * Returns an empty string without a proxy. It adds user and password only for non-anonymous
   * proxies. Example: host h, port 8080, anonymous gives "  proxyConfiguration:", "    host: h", "
   * port: 8080".
   */
  private String buildProxyDescriptorContent() {
    String content = "";
    if (proxyInfo == null) {
      return content;
    }
    content += format(PROXY_CONFIG_TEMPLATE, proxyInfo.getHost(), proxyInfo.getPort());
    if (proxyInfo.isAnonymous()) {
      return content;
    }
    content += format(PROXY_AUTHENTICATION_CONFIG_TEMPLATE, proxyInfo.getUser(), proxyInfo.getPassword());
    return content;
  }

  /**
   * Try-with-resources closes both streams on exit. A null CA stream is simply skipped at close,
   * as the language specifies.
   */
  private void generateKeystoreFiles(KeyPairWrapper keyPair, char[] keystorePassword, RegistrationResponse registration) throws Exception {
    try(
        InputStream certificateIS = registration.getCertificateISorElseBuild();
        InputStream caCertificateIS = registration.getNullableCaCertificateIS()
    ) {
      InputStream transformedAgentCertificate = agentSecurityManager.transformCSRtoCertificate(certificateIS);
      InputStream transformedCACertificate = agentSecurityManager.transformCSRtoCertificate(caCertificateIS);
      // The on-prem flag and truststore file name come from environmentInfo after it has been
      // updated from the registration response.
      KeyStoreStrategy keystore = new KeyStoreStrategy.Builder(agentSecurityManager.getCryptographyStrategy(), confFolder, environmentInfo.isOnPrem())
          .addAgentCertificate(transformedAgentCertificate)
          .addCACertificate(transformedCACertificate, environmentInfo.getTrustStoreFileName())
          .build();
      keystore.generateJKS(keyPair, keystorePassword);
    }
  }

  @Override
  public void install() throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException,
      NoSuchAlgorithmException, AgentEncryptionException {
    // Runs before anything is installed; it exits the process when a descriptor is already
    // present.
    validateExistingConfiguration();
    super.installAgentPlugin();

    // Must precede generateKeystorePassword and generateKeyPair below.
    agentSecurityManager.initialize();

    info(format("Fips enabled: %s", agentSecurityManager.isFipsEnabled()));

    System.out.println();
    System.out.println(hybridDescription());

    String agentVersion = getAgentVersionFromManifest(getInstalledAgentVersion(muleHome));
    // One password serves two roles: the plain form locks the keystore, and the encrypted form
    // goes into the descriptor.
    String keystorePassword = agentSecurityManager.generateKeystorePassword();
    String muleVersion = runtimeVersionService.getRuntimeVersion(muleHome.getPath());
    String gatewayVersion = runtimeVersionService.getGatewayVersion(muleHome.getPath());
    String keystorePasswordEncrypted = encryptorService.encrypt(keystorePassword);

    // Validation failures surface as IllegalArgumentException and print only their message. Any
    // other failure prints a stack trace. Neither is rethrown, so install returns normally to its
    // caller.
    try {
      HybridInstallerValidator.validateAmcToken(amcToken);
      HybridInstallerValidator.validateServerName(agentName);

      RuntimeEncrypter runtimeEncrypter = buildRuntimeEncrypter(muleVersion);
      KeyPairWrapper keyPairWrapper = agentSecurityManager.generateKeyPair();
      RegistrationRequestBody registrationRequest = buildRegistrationRequestBody(keyPairWrapper, muleVersion, gatewayVersion, agentVersion);
      Proxy proxy = buildProxy();
      Authenticator authenticator = buildAuthenticator();
      String proxyDescriptorContent = buildProxyDescriptorContent();
      RegistrationResponse registration = registerMule(registrationRequest, proxy, authenticator);
      // Environment URIs are replaced from the response before the descriptor is built, because
      // the descriptor embeds the websocket and auth service URIs.
      environmentInfo.updateFromExternal(registration.getEnvironmentUrls());
      String descriptorContent = buildDescriptorContent(keystorePasswordEncrypted);
      // The template ends inside globalConfiguration, so the two-space proxy block lands as a
      // sibling of security and authenticationProxy.
      descriptorContent += proxyDescriptorContent;
      generateKeystoreFiles(keyPairWrapper, keystorePassword.toCharArray(), registration);
      // Wrapper properties are written only for gateway or unified runtimes; other runtimes get
      // just the descriptor.
      if (isGatewayRuntime || isUnifiedRuntime) {
        Map<String, String> wrapperProperties = new HashMap<>();
        if(!skipGatewayClientIdConf) {
          // Legacy registrations do not carry client credentials, so they are fetched from core
          // services using the token and the returned org id.
          if(registration.isLegacyRegistration()) {
            System.out.println("Connecting to Core Services to extract client_id and client_secret");
            Credentials credentials = InstallerCoreServicesUtils.getCoreServicesUserInformation(environmentInfo,
                proxyInfo, null, USER_AGENT, amcToken, registration.getOrgId());
            System.out.println("Credentials extracted correctly, updating wrapper conf file");
            registration.setClientId(credentials.getClientId());
            registration.setClientSecret(credentials.getClientSecret());
          }
          String clientId = registration.getClientId();
          String clientSecret = registration.getClientSecret();
          // Credentials are encrypted only when buildRuntimeEncrypter produced an encrypter.
          if (runtimeEncrypter != null) {
            clientId = runtimeEncrypter.encrypt(clientId);
            clientSecret = runtimeEncrypter.encrypt(clientSecret);
          }
          wrapperProperties.put(InstallerCommon.GATEWAY_CLIENT_ID, clientId);
          wrapperProperties.put(InstallerCommon.GATEWAY_CLIENT_SECRET, clientSecret);
        }
        wrapperProperties.put(InstallerCommon.ANYPOINT_PLATFORM_BASE_URI, environmentInfo.getPlatformUri());
        // On-prem appends a top-level environment key and disables analytics; otherwise the
        // analytics base URI is passed instead.
        if (environmentInfo.isOnPrem()) {
          descriptorContent += format("%n%s: %s%n", "environment", RuntimeEnvironment.ON_PREM.getValue());
          wrapperProperties.put(InstallerCommon.GATEWAY_ONPREM_MODE, "true");
          wrapperProperties.put(InstallerCommon.GATEWAY_ANALYTICS_ENABLED, "false");
        } else {
          wrapperProperties.put(InstallerCommon.ANYPOINT_ANALYTICS_BASE_URI, environmentInfo.getAnalyticsUri());
        }
        muleConfigurationService.addWrapperJavaAdditionalProperties(confFolder, wrapperProperties);
      }
      // Written last so that every earlier step has already succeeded.
      FileUtils.writeStringToFile(new File(confFolder, InstallerCommon.DESCRIPTOR_FILE), descriptorContent);
    } catch (IllegalArgumentException e) {
      error(e.getMessage());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Posts to the console URI authenticated by the token, through the optional proxy and
   * authenticator. For on-prem environments it overrides the CA certificate with the bundled
   * resource.
   */
  private RegistrationResponse registerMule(RegistrationRequestBody registrationRequest, Proxy proxy, Authenticator authenticator) throws IOException, KeyManagementException, NoSuchAlgorithmException{
    RegistrationResponse registration = HybridRegistrationRequest
        .create(environmentInfo.getArmConsoleUri(), amcToken)
        .withRegistrationRequest(registrationRequest)
        .withAgentVersion(USER_AGENT)
        .withProxy(proxy)
        .withAuthenticator(authenticator)
        .post();

    if(environmentInfo.isOnPrem()) {
      registration.setCaCertificate(getOnPremCertificate());
    }

    return registration;
  }

  /**
   * Prints a hint and rethrows, so install's generic handler reports the failure.
   */
  private String getOnPremCertificate() throws IOException {
    try {
      return Resources.toString(getClass().getClassLoader().getResource(ON_PREM_ROOT_PEM), Charsets.UTF_8);
    } catch (IOException e) {
      System.out.println("OnPrem certificate not found in the agent.");
      throw e;
    }
  }

  private void validateEncrypter(RuntimeEncrypter runtimeEncrypter) {
    try {
      if(runtimeEncrypter != null) {
        runtimeEncrypter.encrypt(USER_AGENT);
      }
    } catch (Exception e) {
      throw new IllegalArgumentException(String.format("Error trying to encrypt using the given encryption configuration: %s", e.getCause().getMessage()));
    }
  }

  /**
   * Exits with status 1 when a file named exactly mule-agent.yml exists in confFolder.
   */
  private void validateExistingConfiguration() {
    if (confFolder.list(new NameFileFilter(InstallerCommon.DESCRIPTOR_FILE)).length != 0) {
      System.err.println(format("This mule server is already configured. Remove this server from the server list on the %nRuntime Manager UI and remove the mule-agent.yml configuration file on your conf folder."));
      System.exit(1);
    }
  }

  /**
   * Wraps the text in blank lines with a tab and an INFO prefix.
   */
  public static void info(String text) {
    System.out.println(format("%n\tINFO: %s%n", text));
  }

  /**
   * Fills the template's five placeholders in order. The password is quoted for both the store and
   * the alias, so "abc" becomes keyStorePassword: "abc".
   */
  private String buildDescriptorContent(String keystorePassword) {
    return
        format(
            InstallerCommon.HYBRID_DESCRIPTOR_TEMPLATE
            , activateWss
            , environmentInfo.getMcmWebSocketUri()
            , format("\"%s\"", keystorePassword)
            , format("\"%s\"", keystorePassword)
            , environmentInfo.getAuthServicesUri()
        );
  }
}
