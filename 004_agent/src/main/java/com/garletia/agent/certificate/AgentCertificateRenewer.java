package com.garletia.agent.certificate;

import static com.garletia.agent.certificate.CommandLineOptionsConstants.*;
import static java.lang.String.format;
import static java.lang.System.exit;
import static java.lang.System.getProperty;
import static java.lang.System.out;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;
import static java.net.Proxy.Type.HTTP;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptorWrapper;
import com.garletia.agent.configuration.descriptor.YamlBuilder;
import com.garletia.agent.configuration.encryption.EncryptionServiceBuilder;
import com.garletia.agent.security.AgentSecurityManager;
import com.garletia.agent.security.AgentSecurityManagerBuilder;
import com.garletia.agent.security.model.KeyPairWrapper;
import com.garletia.agent.services.EncryptionService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Command-line tool that renews the agent certificate. It reads conf/mule-agent.yml and
 * conf/mule-agent.jks, gets a bearer token, and sends the current certificate with a new CSR to
 * the Hybrid Console. It then backs up the keystore and writes a new one holding the issued
 * certificate.
 */
public final class AgentCertificateRenewer {
  private static final String KEYSTORE_FILE = "mule-agent.jks";
  private static final String AGENT_DESCRIPTOR = "mule-agent.yml";
  private static final String ADMINISTRATION_CONSOLE_URL_PROPERTY = "hybrid.console.uri";
  private static final String CORE_SERVICES_URL_PROPERTY = "anypoint.platform.coreservice_base_uri";
  private static final String PROPERTIES_FILE_FORMAT = "%s.properties";
  private static final String DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";
  private static final String FILE_BACKUP_FORMAT = "%s.%s";
  private static final String USER_DIR = "user.dir";
  private static final String CONFIGURATION_FOLDER_NAME = "conf";
  private static final String CS_REQUEST_BODY_FORMAT = "username=%s&password=%s";
  /**
   * String.split treats this as a regex. It has no special characters, so it matches literally.
   * Trailing empty parts are dropped, so "abc---" yields one part and is rejected.
   */
  private static final String TOKEN_DELIMITER = "---";
  /**
   * A server token is valid only if it splits into exactly this many parts. The int length is
   * widened to long for the comparison.
   */
  private static final Long SERVER_TOKEN_COUNTS = 2L;

  /**
   * These static fields are null or false until main assigns them. renewAgentCertificate and
   * generateJKS read them, so main's setup must run first.
   */
  private static boolean isFipsEnabled;

  private static AgentSecurityManager agentSecurityManager;
  private static EncryptionService encryptorService;

  private AgentCertificateRenewer() {}

  /**
   * Loads the arguments to perform a certificate renewal.
   *
   * The configuration folder is assumed to have a parent directory that is the Mule runtime
   * directory. This tool must be run inside the runtime's bin folder.
   *
   * @param args the arguments to renew the agent certificate.
   */
  public static void main(String[] args) {
    try {
      // Built before anything else because renewAgentCertificate needs it to decrypt the keystore
      // password from the descriptor.
      encryptorService = EncryptionServiceBuilder.newInstance().build();

      Options options = getOptions();
      CommandLineParser parser = new BasicParser();
      CommandLine commandLine = parser.parse(options, args);
      // Help exits with 0 before any file or network access. The option table comes from
      // getUserOptions, so --environment, -H and --fips are not listed in it.
      if (commandLine.hasOption(HELP_LONG)) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(FORMATTER_WIDTH);
        String usage = "java -jar agent-certificate-renewer.jar [-u username -p password | -H token] [-r region] [-P host port username password] [--environment environment]";
        formatter.printHelp(usage, getUserOptions());
        exit(0);
      }

      String serverToken = commandLine.getOptionValue(TOKEN_LONG);
      String username = commandLine.getOptionValue(USERNAME_LONG);
      String password = commandLine.getOptionValue(PASSWORD_LONG);
      String environment =
          commandLine.hasOption(ENVIRONMENT_LONG) ? commandLine.getOptionValue(ENVIRONMENT_LONG)
              : DEFAULT_ENVIRONMENT;
      String region = commandLine.getOptionValue(REGION_LONG);

      // The FIPS flag must be set before the security manager is built. Keystore type, key pair
      // and CSR generation all come from that manager.
      isFipsEnabled = commandLine.hasOption(FIPS_LONG);
      agentSecurityManager =
          AgentSecurityManagerBuilder.newInstance().enableFips(isFipsEnabled).build();
      agentSecurityManager.initialize();

      Proxy proxy = getProxy(commandLine);

      Properties properties = new Properties();
      // A region overrides the environment when picking the classpath file. "-r x" loads
      // "x.properties", and with neither option "prod.properties" is used. If the resource is
      // absent, load receives null and throws, which main reports as exit 1.
      String propertiesPrefix = region != null ? region : environment;
      properties.load(AgentCertificateRenewer.class.getClassLoader()
          .getResourceAsStream(String.format(PROPERTIES_FILE_FORMAT, propertiesPrefix)));

      // Either property is null if absent. The later URL then starts with "null" and fails to
      // parse.
      String hybridConsoleUri = properties.getProperty(ADMINISTRATION_CONSOLE_URL_PROPERTY);
      String csUri = properties.getProperty(CORE_SERVICES_URL_PROPERTY);

      // Folder where config is stored, the parent folder should be the mule runtime folder
      String confFolder = new File(getProperty(USER_DIR)).getParent() + File.separator
          + CONFIGURATION_FOLDER_NAME;

      // The process exit code is the method's result: 0 on success, 1 on a handled failure, and 1
      // from the catch below on any exception.
      int successful =
          renewAgentCertificate(confFolder, hybridConsoleUri, csUri, serverToken, username,
              password, proxy);
      exit(successful);
    } catch (Exception e) {
      out.println("ERROR: Something went wrong during Certificate Renewal.");
      e.printStackTrace();
      exit(1);
    }
  }

  /**
   * Renews the agent certificate.
   *
   * @param confFolder the conf folder.
   * @param hybridConsoleUri the console URI.
   * @param csUri the core services URI.
   * @param serverToken the server's token. If it exists this variable takes precedence.
   * @param username the user's name.
   * @param password the user's password.
   * @param proxy the proxy.
   * @return 1 if an error occurred, else 0.
   */
  protected static int renewAgentCertificate(String confFolder,
                                             String hybridConsoleUri,
                                             String csUri,
                                             String serverToken,
                                             String username,
                                             String password,
                                             Proxy proxy)
      throws Exception {
    // Both files are checked before any network call, so a run from the wrong folder fails without
    // contacting a server.
    File agentDescriptorFile = new File(confFolder, AGENT_DESCRIPTOR);
    if (!agentDescriptorFile.exists()) {
      out.println(
          "ERROR: couldn't find agent descriptor. This tool must be run in the runtime bin folder.");
      return 1;
    }

    File agentJKS = new File(confFolder, KEYSTORE_FILE);
    if (!agentJKS.exists()) {
      out.println(
          "ERROR: couldn't find agent JKS. This tool must be run in the runtime bin folder.");
      return 1;
    }

    String authenticationToken;
    // A server token takes precedence. Username and password are ignored when -H is given.
    if (serverToken != null) {
      authenticationToken = getAuthenticationTokenFromServerToken(serverToken);
      if (authenticationToken == null) {
        out.println("ERROR: Couldn't extract authentication token from the provided server token.");
        return 1;
      }
    } else {
      // Open connection to Core Services to get token from username and password
      URL csURL = new URL(csUri + "/login");
      // Encoding keeps '&' or '=' in a credential from splitting the form fields. A missing -u or
      // -p becomes the text "null" in the body.
      String body = String.format(CS_REQUEST_BODY_FORMAT, urlEncode(username), urlEncode(password));

      HttpURLConnection coreServicesConnection = ConnectionsUtil.openCoreServiceConnection(csURL, body, proxy);
      // Only 401 gets its own message. Other error statuses make getInputStream throw an
      // IOException, which main reports.
      if (coreServicesConnection.getResponseCode() == HTTP_UNAUTHORIZED) {
        out.println("ERROR: Couldn't authenticate with the provided username and password.");
        return 1;
      }

      InputStream stream = coreServicesConnection.getInputStream();
      // The response must be JSON with an "access_token" field. If the field is missing, get
      // returns null and the call chain throws.
      authenticationToken =
          new Gson().fromJson(IOUtils.toString(stream), JsonObject.class)
              .get("access_token")
              .getAsString();
    }

    // Load mule-agent.yml and decrypt the keystore password
    String descriptorPath = confFolder + File.separator + AGENT_DESCRIPTOR;
    MuleAgentDescriptorWrapper descriptorWrapper =
        MuleAgentDescriptorWrapper.newInstance(YamlBuilder.newInstance().buildYamlWrapper())
            .load(descriptorPath);

    // The same decrypted password later protects both the new keystore and its key entry.
    char[] keyStorePassword =
        encryptorService.decrypt(descriptorWrapper.getKeystorePassword()).toCharArray();
    // This type is also used in generateJKS, so the rewritten keystore keeps the format chosen by
    // the FIPS setting.
    String keystoreType =
        agentSecurityManager.getCryptographyStrategy().getKeystoreType().name();
    String keystoreFilePath = confFolder + File.separator + KEYSTORE_FILE;

    KeyStore jks = KeyStore.getInstance(keystoreType);
    try (FileInputStream keystoreInput = new FileInputStream(keystoreFilePath)) {
      jks.load(keystoreInput, keyStorePassword);
    }

    // Extract agent certificate to get server ID
    Certificate certificate = jks.getCertificate("agent");

    // Generate keypair and certificate signing request, convert certificates to PEM format
    KeyPairWrapper keyPairWrapper = agentSecurityManager.generateKeyPair();

    PKCS10CertificationRequest signRequest =
        agentSecurityManager.generateAgentCertificateSigningRequest(keyPairWrapper);

    CertificateRenewalRequest certificateRenewalRequest =
        new CertificateRenewalRequest(toPem(certificate), toPem(signRequest));

    // Request new certificate from Hybrid Console
    String serverId = getServerIdFromCertificate(certificate);
    URL hybridConsoleUrl = new URL(hybridConsoleUri + "/servers/" + serverId);
    HttpURLConnection hybridConsoleConnection =
        ConnectionsUtil.openHybridConsoleConnection(
            hybridConsoleUrl, authenticationToken, certificateRenewalRequest, proxy, isFipsEnabled);

    // Other error statuses surface only when the response body is read below, after the backup has
    // been made.
    if (hybridConsoleConnection.getResponseCode() == HTTP_UNAUTHORIZED) {
      out.println("ERROR: Unauthorized to perform the action on this server.");
      return 1;
    }

    // Backup current JKS with current datetime, generate new JKS and replace old JKS with new JKS
    backupJKS(new File(confFolder));

    InputStream certificateAsInputStream =
        agentSecurityManager.transformCSRtoCertificate(hybridConsoleConnection.getInputStream());
    generateJKS(new File(confFolder), certificateAsInputStream, keyPairWrapper, keyStorePassword);

    return 0;
  }

  /**
   * URL-encodes a form value, leaving null as is.
   *
   * @param value the value to encode.
   * @return the encoded value, or null if the value is null.
   */
  private static String urlEncode(String value) throws UnsupportedEncodingException {
    return value == null ? null : URLEncoder.encode(value, "UTF-8");
  }

  /**
   * Builds the authentication token based on the server's token.
   *
   * The server token is made of two parts separated by a delimiter, the first one being the
   * authentication token needed for Hybrid Console to request a new certificate.
   *
   * @param serverToken the server's token.
   * @return the authentication token otherwise, null if the server's token is invalid.
   */
  private static String getAuthenticationTokenFromServerToken(String serverToken) {
    // Only the first part is validated. The second part is required to exist but is otherwise
    // unused.
    String[] parts = serverToken.split(TOKEN_DELIMITER);
    if (parts.length != SERVER_TOKEN_COUNTS) {
      return null;
    }

    String authenticationToken = parts[0];
    // Here we validate that the string was really a uuid
    try {
      // Rejects a first part that does not parse as a UUID.
      UUID.fromString(authenticationToken);
    } catch (IllegalArgumentException e) {
      return null;
    }
    return authenticationToken;
  }

  /**
   * Transform an object to its PEM representation.
   *
   * @param object the object to write in PEM.
   * @return a String with the PEM representation of the object.
   */
  private static String toPem(Object object) throws IOException {
    try (StringWriter stringWriter = new StringWriter();
        JcaPEMWriter jcaPEMWriter = new JcaPEMWriter(stringWriter)) {
      // The writer buffers its output, so it is flushed before the StringWriter is read.
      jcaPEMWriter.writeObject(object);
      jcaPEMWriter.flush();
      return stringWriter.toString();
    }
  }

  /**
   * Copy the current keystore to a backup, appending the current datetime to the backup name.
   *
   * @param confFolder the conf folder where the keystore is located.
   * @throws IOException if there is any issue while trying to backup the keystore.
   */
  private static void backupJKS(File confFolder) throws IOException {
    out.println("INFO: Backing up current agent keystore.");
    DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
    Date date = new Date();
    // The backup is named mule-agent.jks.<suffix>. REPLACE_EXISTING lets a second run that yields
    // the same suffix overwrite the earlier backup.
    String dateSuffix = dateFormat.format(date);

    Path keystorePath = Paths.get(confFolder.getPath() + File.separator + KEYSTORE_FILE);
    Path keystoreBackup =
        Paths.get(
            format(FILE_BACKUP_FORMAT, confFolder + File.separator + KEYSTORE_FILE, dateSuffix));

    Files.copy(keystorePath, keystoreBackup, REPLACE_EXISTING);
  }

  /**
   * Generate a new keystore with the new certificate and private key.
   *
   * @param confFolder the conf folder where to store the keystore.
   * @param certificateInputStream the InputStream of the new certificate.
   * @param keyPairWrapper a wrapper containing the public and private key that should be used for
   *                       this keystore. These keys should be the ones that were used to generate
   *                       the request
   *                       as the returned certificate has the public key in it.
   * @param keystorePassword the password for the keystore.
   */
  private static void generateJKS(File confFolder,
                                  InputStream certificateInputStream,
                                  KeyPairWrapper keyPairWrapper,
                                  char[] keystorePassword)
      throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
    out.println("INFO: Generating and saving new keystore.");
    // Generating certificate from InputStream
    Certificate certificate =
        CertificateFactory.getInstance("X.509").generateCertificate(certificateInputStream);

    // Generates JKS with the certificate and private key
    KeyStore keyStore =
        KeyStore.getInstance(
            agentSecurityManager.getCryptographyStrategy().getKeystoreType().name());
    // Loading null creates an empty keystore. Only the "agent" entry is written, so other entries
    // in the old keystore are not carried over.
    keyStore.load(null, keystorePassword);
    keyStore.setKeyEntry("agent", keyPairWrapper.getPrivateKey(), keystorePassword,
        new Certificate[] {certificate});

    // Overwrites the existing keystore in place. The timestamped copy from backupJKS is the only
    // other copy.
    try (FileOutputStream keystoreFile = new FileOutputStream(new File(confFolder, KEYSTORE_FILE))) {
      keyStore.store(keystoreFile, keystorePassword);
    }
  }

  /**
   * Extract the server ID from a certificate's CN (common name).
   *
   * @param certificate the certificate with the CN.
   * @return the server's ID.
   * @throws CertificateException if the certificate is invalid or can not extract the server ID
   *                              from its CN.
   */
  private static String getServerIdFromCertificate(Certificate certificate)
      throws CertificateException {
    // Throws ClassCastException if the stored entry is not X.509.
    X509Certificate x509cert = (X509Certificate) certificate;
    X500Name x500name = new JcaX509CertificateHolder(x509cert).getSubject();
    // Only the first CN is used. A subject with no CN is reported as a CertificateException.
    RDN[] rdns = x500name.getRDNs(BCStyle.CN);
    if (rdns.length == 0) {
      throw new CertificateException("Could not extract server id from certificate.");
    }
    RDN cn = rdns[0];
    return IETFUtils.valueToString(cn.getFirst().getValue());
  }

  /**
   * Extract the proxy from the command line.
   *
   * @param commandLine the command line from where to extract the proxy data.
   * @return a proxy if the host and port were part of the command line otherwise, null.
   */
  private static Proxy getProxy(CommandLine commandLine) {
    // -P takes up to four positional values: host, port, user, password. Values that are not
    // supplied stay null. A host without a port yields no proxy.
    String[] proxyOptions = commandLine.getOptionValues(PROXY_SHORT);

    int proxyOptionIndex = 0;

    String host = proxyOptions != null ? proxyOptions[proxyOptionIndex++] : null;
    String port =
        proxyOptions != null && proxyOptions.length > proxyOptionIndex ? proxyOptions[proxyOptionIndex++]
            : null;
    final String user =
        proxyOptions != null && proxyOptions.length > proxyOptionIndex ? proxyOptions[proxyOptionIndex++]
            : null;
    final String password =
        proxyOptions != null && proxyOptions.length > proxyOptionIndex ? proxyOptions[proxyOptionIndex]
            : null;

    if (host != null && port != null) {
      // A port that is not numeric throws NumberFormatException.
      Proxy proxy = new Proxy(HTTP, new InetSocketAddress(host, Integer.valueOf(port)));
      if (user != null && password != null) {
        Authenticator authenticator = new Authenticator() {
          @Override
          protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(user, password.toCharArray());
          }
        };

        // The default Authenticator is JVM-wide and applies to every connection that asks for
        // credentials. It is installed only when both user and password are given.
        Authenticator.setDefault(authenticator);
      }
      return proxy;
    }
    return null;
  }

  /**
   * Adds the options that are parsed but not shown in help. OptionBuilder keeps static state that
   * each create() consumes and resets, so every builder sequence must end in create() before the
   * next one starts.
   */
  private static Options getOptions() {
    Options options = getUserOptions();

    OptionBuilder.isRequired(false);
    OptionBuilder.withLongOpt(ENVIRONMENT_LONG);
    OptionBuilder.hasArg();
    Option environmentOption = OptionBuilder.create();
    options.addOption(environmentOption);

    OptionBuilder.isRequired(false);
    OptionBuilder.withLongOpt(TOKEN_LONG);
    OptionBuilder.hasArg();
    Option authTokenOption = OptionBuilder.create(TOKEN_SHORT);
    options.addOption(authTokenOption);

    OptionBuilder.isRequired(false);
    OptionBuilder.withLongOpt(FIPS_LONG);
    Option fipsOption = OptionBuilder.create();
    options.addOption(fipsOption);

    return options;
  }

  private static Options getUserOptions() {
    Options options = new Options();

    OptionBuilder.hasArg();
    OptionBuilder.withLongOpt(USERNAME_LONG);
    OptionBuilder.withDescription(USERNAME_DESC);
    Option usernameOption = OptionBuilder.create(USERNAME_SHORT);
    options.addOption(usernameOption);

    OptionBuilder.hasArg();
    OptionBuilder.withLongOpt(PASSWORD_LONG);
    OptionBuilder.withDescription(PASSWORD_DESC);
    Option passOption = OptionBuilder.create(PASSWORD_SHORT);
    options.addOption(passOption);

    OptionBuilder.isRequired(false);
    OptionBuilder.hasArgs();
    OptionBuilder.withLongOpt(PROXY_LONG);
    OptionBuilder.withDescription(PROXY_DESC);
    Option proxyOption = OptionBuilder.create(PROXY_SHORT);
    options.addOption(proxyOption);

    OptionBuilder.isRequired(false);
    OptionBuilder.hasArg();
    OptionBuilder.withLongOpt(REGION_LONG);
    OptionBuilder.withDescription(REGION_DESC);
    Option regionOption = OptionBuilder.create(REGION_SHORT);
    options.addOption(regionOption);

    OptionBuilder.isRequired(false);
    OptionBuilder.withLongOpt(HELP_LONG);
    OptionBuilder.withDescription(HELP_DESC);
    Option helpOption = OptionBuilder.create(HELP_SHORT);
    options.addOption(helpOption);

    return options;
  }
}
