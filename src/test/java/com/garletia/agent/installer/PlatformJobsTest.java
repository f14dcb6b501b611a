/*
 * Runs the setup program and the certificate renewer through ProgramRun against one
 * PlatformStandIn that the whole class shares: it is started before all tests and closed after
 * them. Each test gets a fresh home and registers a server under its own name through register.
 * The tests then check what registration writes, the refusal of a second or nameless registration,
 * the update of an older install with its migrations, and certificate renewal by login or by
 * token. Because the platform is shared, tests look up their own server by name and compare server
 * counts instead of expecting an empty list. The static decrypt, load and zipEntries helpers read
 * back what the programs wrote.
 */
package com.garletia.agent.installer;

import static com.garletia.agent.installer.AgentSetupTest.section;
import static com.garletia.agent.installer.AgentSetupTest.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.platform.standin.PlatformStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that talk to the platform, against the platform stand-in on loopback (the port that the
 * shipped prod.properties names): registration, update, and certificate renewal with the renewer.
 */
class PlatformJobsTest {

  /**
   * One master password for every run, so decrypt can recover any password that the programs
   * stored.
   */
  private static final String MASTER_PASSWORD = "m4ster";
  /**
   * Static because BeforeAll starts it. It keeps the servers registered by every test of this
   * class until AfterAll closes it.
   */
  private static PlatformStandIn platform;

  @TempDir
  Path temp;
  Path home;

  @BeforeAll
  static void startPlatform() throws Exception {
    platform = new PlatformStandIn(PlatformStandIn.DEFAULT_PORT, false).start();
  }

  @AfterAll
  static void stopPlatform() {
    platform.close();
  }

  @BeforeEach
  void muleHome() throws IOException {
    home = ProgramRun.newMuleHome(temp);
  }

  /**
   * Registers name with the platform's registration token and console address under
   * MASTER_PASSWORD. Callers check the exit code themselves.
   */
  private ProgramRun register(String name) throws Exception {
    return ProgramRun.of(ProgramRun.SETUP, home).masterPassword(MASTER_PASSWORD)
        .run("-H", platform.registrationToken(), name, "-A", platform.consoleUri());
  }

  @Test
  void registrationWritesTheStoresTheWrapperPropertiesAndTheDescriptor() throws Exception {
    ProgramRun run = register("server-one");

    assertEquals(0, run.exitCode, run.toString());
    assertTrue(Files.isRegularFile(home.resolve("server-plugins/mule-agent-plugin/com/garletia/agent/AgentPlugin.class")));
    Map<String, Object> descriptor = yaml(home.resolve("conf/mule-agent.yml"));
    Map<String, Object> websocket = section(section(descriptor, "transports"), "websocket.transport");
    assertEquals(true, websocket.get("enabled"));
    assertEquals(platform.getConsole().getUri(), websocket.get("consoleUri"));
    Map<String, Object> global = section(descriptor, "globalConfiguration");
    assertEquals(platform.authProxyUri(), section(global, "authenticationProxy").get("endpoint"));
    assertEquals("onprem", descriptor.get("environment"));
    Map<String, Object> security = section(global, "security");
    assertEquals("agent", security.get("keyStoreAlias"));
    String storedPassword = (String) security.get("keyStorePassword");
    // The descriptor stores the keystore password encrypted and tagged with the algorithm name,
    // never in plain form.
    assertTrue(storedPassword.startsWith("![PBEWITHSHA1ANDDESEDE,"), storedPassword);

    // The keystore holds the key of the certificate that the platform issued to this server.
    char[] password = decrypt(storedPassword).toCharArray();
    // Opening the keystore and its private key with the decrypted password shows that the stored
    // value was encrypted under MASTER_PASSWORD.
    KeyStore keystore = load(home.resolve("conf/mule-agent.jks"), password);
    X509Certificate agent = (X509Certificate) keystore.getCertificate("agent");
    assertNotNull(keystore.getKey("agent", password));
    // The shared platform may hold servers of other tests, so this one is picked by name. Its
    // recorded certificate must equal the keystore's certificate, carry the server id as CN and
    // verify against the CA.
    PlatformStandIn.RegisteredServer server = platform.getServers().values().stream()
        .filter(s -> s.getName().equals("server-one")).findFirst().orElseThrow();
    assertEquals(server.getCertificate(), agent);
    assertTrue(agent.getSubjectX500Principal().getName().contains("CN=" + server.getId()));
    agent.verify(platform.getCaCertificate().getPublicKey());
    KeyStore truststore = load(home.resolve("conf/anypoint-truststore.jks"), null);
    // A registration that is not legacy stores the CA in the truststore under the alias onprem.
    assertEquals(platform.getCaCertificate(), truststore.getCertificate("onprem"));

    // Lines are matched by their endings, because each option follows a wrapper key on its line,
    // as in wrapper.java.additional.1=-Dkept=yes.
    List<String> wrapper = Files.readAllLines(home.resolve("conf/wrapper.conf"));
    assertTrue(wrapper.stream().anyMatch(l -> l.endsWith("-Danypoint.platform.client_id=" + platform.getClientId())), wrapper.toString());
    assertTrue(wrapper.stream().anyMatch(l -> l.endsWith("-Danypoint.platform.client_secret=" + platform.getClientSecret())), wrapper.toString());
    assertTrue(wrapper.stream().anyMatch(l -> l.endsWith("-Danypoint.platform.on_prem=true")), wrapper.toString());
    assertTrue(wrapper.stream().anyMatch(l -> l.endsWith("-Danypoint.platform.base_uri=http://127.0.0.1:" + PlatformStandIn.DEFAULT_PORT)), wrapper.toString());

    // An existing descriptor refuses a second registration and is left as it was.
    String before = Files.readString(home.resolve("conf/mule-agent.yml"));
    // The refusal exits 1. The descriptor stays the same and the platform holds no server-two, so
    // the check happens before anything is registered.
    ProgramRun again = register("server-two");
    assertEquals(1, again.exitCode, again.toString());
    assertTrue(again.output.contains("already configured"), again.output);
    assertEquals(before, Files.readString(home.resolve("conf/mule-agent.yml")));
    assertFalse(platform.getServers().values().stream().anyMatch(s -> s.getName().equals("server-two")));
  }

  @Test
  void registrationWithoutAServerNameIsRefused() throws Exception {
    // Counted before the run because the shared platform already holds other tests' servers. The
    // count must not grow.
    int servers = platform.getServers().size();

    // There is no name after the token and no master password. The program must refuse before it
    // writes the descriptor or the keystore.
    ProgramRun run = ProgramRun.of(ProgramRun.SETUP, home)
        .run("-H", platform.registrationToken(), "-A", platform.consoleUri());

    assertTrue(run.output.contains("Please specify a name for the Mule instance"), run.output);
    assertFalse(Files.exists(home.resolve("conf/mule-agent.yml")));
    assertFalse(Files.exists(home.resolve("conf/mule-agent.jks")));
    assertEquals(servers, platform.getServers().size());
  }

  @Test
  void updateBacksUpReinstallsMigratesAndTakesTheAuthenticationProxysAnswer() throws Exception {
    assertEquals(0, register("server-update").exitCode);
    // As an agent 1.5.1 left it: an old console address, the authentication proxy's client
    // settings, a REST security section under its old key, extra modules, no environment.
    String password = (String) section(section(yaml(home.resolve("conf/mule-agent.yml")), "globalConfiguration"), "security")
        .get("keyStorePassword");
    Files.writeString(home.resolve("conf/mule-agent.yml"), String.join("\n",
        "transports:",
        "  websocket.transport:",
        "    enabled: true",
        "    consoleUri: wss://old-console.example:443/mule",
        "  rest.agent.transport:",
        "    enabled: false",
        "    security:",
        "      keyStoreFile: rest.jks",
        "globalConfiguration:",
        "  security:",
        "    keyStorePassword: '" + password + "'",
        "    keyStoreAlias: agent",
        "    keyStoreAliasPassword: '" + password + "'",
        "  authenticationProxy:",
        "    endpoint: " + platform.authProxyUri(),
        "    security:",
        "      keyStoreFile: " + home.resolve("conf/mule-agent.jks"),
        "      keyStorePassword: '" + password + "'",
        "      keyStoreAlias: agent",
        "      keyStoreAliasPassword: '" + password + "'",
        "      trustStoreFile: " + home.resolve("conf/anypoint-truststore.jks"),
        ""));
    // The manifest is rewritten to report 1.5.1, which decides the migrations that run. A user
    // module is added under lib/modules, and wrapper.conf is cut down to one custom option that
    // must survive the update.
    Path plugin = home.resolve("server-plugins/mule-agent-plugin");
    Files.writeString(plugin.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nImplementation-Version: 1.5.1\n");
    Files.createDirectories(plugin.resolve("lib/modules"));
    Files.writeString(plugin.resolve("lib/modules/custom-module.jar"), "a module of the user");
    Files.writeString(home.resolve("conf/wrapper.conf"), "wrapper.java.additional.1=-Dkept=yes\n");

    // The update takes no answers. It works from the home's descriptor and plug-in, with the
    // master password.
    ProgramRun run = ProgramRun.of(ProgramRun.SETUP, home).masterPassword(MASTER_PASSWORD).run("-U");

    assertEquals(0, run.exitCode, run.toString());
    assertTrue(run.output.contains(InstallerMessages.updateEndOfScriptMessage()), run.output);
    // backups of the old plug-in and its modules
    assertTrue(zipEntries(home.resolve("tools/mule-agent-backup.zip")).contains("lib/modules/custom-module.jar"));
    // The whole old plug-in is zipped with paths relative to its directory. The modules are zipped
    // separately under their bare file names.
    assertTrue(zipEntries(home.resolve("tools/mule-agent-modules-backup.zip")).contains("custom-module.jar"));
    // the bundled plug-in, with the modules put back
    try (InputStream in = Files.newInputStream(plugin.resolve("META-INF/MANIFEST.MF"))) {
      // A manifest that no longer reports 1.5.1 shows that the bundled plug-in replaced the old
      // one. The user's module is then restored with its content.
      assertNotEquals("1.5.1", new Manifest(in).getMainAttributes().getValue("Implementation-Version"));
    }
    assertTrue(Files.isRegularFile(plugin.resolve("com/garletia/agent/AgentPlugin.class")));
    assertEquals("a module of the user", Files.readString(plugin.resolve("lib/modules/custom-module.jar")));
    // the migrations that apply to 1.5.1, and only those
    assertTrue(run.output.contains("Applying migration class " + packageOfMigrations() + "OnPremEnvironmentSetterMigration"), run.output);
    // Each migration is logged as applied or skipped. Since the REST-security migration is
    // skipped, the REST transport keeps its security key and gains no restSecurity key.
    assertTrue(run.output.contains("Applying migration class " + packageOfMigrations() + "DiskBufferingMigration"), run.output);
    assertTrue(run.output.contains("Skipping migration class " + packageOfMigrations() + "RestSecurityMigration"), run.output);
    assertTrue(run.output.contains("Skipping migration class " + packageOfMigrations() + "ExtractSecurityMigration"), run.output);
    Map<String, Object> descriptor = yaml(home.resolve("conf/mule-agent.yml"));
    // The environment key that the older descriptor lacked is added by the applied environment
    // migration.
    assertEquals("onprem", descriptor.get("environment"));
    Map<String, Object> rest = section(section(descriptor, "transports"), "rest.agent.transport");
    assertTrue(rest.containsKey("security") && !rest.containsKey("restSecurity"), rest.toString());
    // the authentication proxy's answer
    assertEquals(platform.getConsole().getUri(),
        section(section(descriptor, "transports"), "websocket.transport").get("consoleUri"));
    // The custom option survives beside the new client credentials and the analytics address taken
    // from the answer.
    String wrapper = Files.readString(home.resolve("conf/wrapper.conf"));
    assertTrue(wrapper.contains("-Dkept=yes"), wrapper);
    assertTrue(wrapper.contains("-Danypoint.platform.client_id=" + platform.getClientId()), wrapper);
    assertTrue(wrapper.contains("-Danypoint.platform.client_secret=" + platform.getClientSecret()), wrapper);
    assertTrue(wrapper.contains("-Danypoint.platform.analytics_base_uri=http://127.0.0.1:" + PlatformStandIn.DEFAULT_PORT + "/analytics"), wrapper);
    // rebuilt from the answer's CA; the descriptor had no on-prem environment before the update
    KeyStore truststore = load(home.resolve("conf/anypoint-truststore.jks"), null);
    // The CA sits under the alias hybrid, not under onprem as after a fresh registration.
    assertEquals(platform.getCaCertificate(), truststore.getCertificate("hybrid"));
  }

  @Test
  void theRenewerGetsANewCertificateWithALoginOrAToken() throws Exception {
    assertEquals(0, register("server-renew").exitCode);
    String storedPassword = (String) section(section(yaml(home.resolve("conf/mule-agent.yml")), "globalConfiguration"), "security")
        .get("keyStorePassword");
    // The password is decrypted once. Renewal must keep it, because every later load of the
    // keystore and of the backup uses the same password.
    char[] password = decrypt(storedPassword).toCharArray();
    X509Certificate first = (X509Certificate) load(home.resolve("conf/mule-agent.jks"), password).getCertificate("agent");

    // Renewal by login produces a new key pair under the same subject, signed by the CA. The old
    // keystore is kept as exactly one backup file that still holds the first certificate.
    ProgramRun login = ProgramRun.of(ProgramRun.RENEWER, home).masterPassword(MASTER_PASSWORD)
        .run("-u", platform.getUsername(), "-p", platform.getPassword());

    assertEquals(0, login.exitCode, login.toString());
    X509Certificate second = (X509Certificate) load(home.resolve("conf/mule-agent.jks"), password).getCertificate("agent");
    assertNotEquals(first, second);
    assertNotEquals(first.getPublicKey(), second.getPublicKey());
    assertEquals(first.getSubjectX500Principal(), second.getSubjectX500Principal());
    second.verify(platform.getCaCertificate().getPublicKey());
    List<Path> backups = backups();
    assertEquals(1, backups.size(), backups.toString());
    assertEquals(first, load(backups.get(0), password).getCertificate("agent"));

    // Renewal with the registration token issues a third certificate, which the platform records
    // as the server's current one.
    ProgramRun token = ProgramRun.of(ProgramRun.RENEWER, home).masterPassword(MASTER_PASSWORD)
        .run("-H", platform.registrationToken());

    assertEquals(0, token.exitCode, token.toString());
    X509Certificate third = (X509Certificate) load(home.resolve("conf/mule-agent.jks"), password).getCertificate("agent");
    assertNotEquals(second, third);
    PlatformStandIn.RegisteredServer server = platform.getServers().values().stream()
        .filter(s -> s.getName().equals("server-renew")).findFirst().orElseThrow();
    assertEquals(server.getCertificate(), third);
  }

  @Test
  void theRenewerRefusesAWrongPassword() throws Exception {
    assertEquals(0, register("server-wrong-password").exitCode);
    // The keystore's bytes are kept to prove that a refused login changes nothing: exit code 1, an
    // identical file and no backup.
    byte[] keystore = Files.readAllBytes(home.resolve("conf/mule-agent.jks"));

    ProgramRun run = ProgramRun.of(ProgramRun.RENEWER, home).masterPassword(MASTER_PASSWORD)
        .run("-u", platform.getUsername(), "-p", "not-the-password");

    assertEquals(1, run.exitCode, run.toString());
    assertTrue(run.output.contains("Couldn't authenticate with the provided username and password"), run.output);
    assertTrue(java.util.Arrays.equals(keystore, Files.readAllBytes(home.resolve("conf/mule-agent.jks"))));
    assertTrue(backups().isEmpty());
  }

  /**
   * Backups are files in conf whose names start with the keystore's name followed by a dot. The
   * live keystore, mule-agent.jks, does not match because it has no trailing dot.
   */
  private List<Path> backups() throws IOException {
    try (Stream<Path> files = Files.list(home.resolve("conf"))) {
      return files.filter(f -> f.getFileName().toString().startsWith("mule-agent.jks.")).collect(Collectors.toList());
    }
  }

  /**
   * Package prefix of the migration classes, joined with a class name to form the log lines that
   * the update prints.
   */
  private static String packageOfMigrations() {
    return "com.garletia.agent.installer.migrator.migrations.";
  }

  /**
   * Strips the algorithm tag and the closing bracket, so ![PBEWITHSHA1ANDDESEDE,abc] yields abc.
   * That text is then decrypted with the same algorithm and MASTER_PASSWORD that the programs
   * used.
   */
  static String decrypt(String stored) {
    StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
    encryptor.setAlgorithm("PBEWITHSHA1ANDDESEDE");
    encryptor.setPassword(MASTER_PASSWORD);
    String cipher = stored.substring("![PBEWITHSHA1ANDDESEDE,".length(), stored.length() - 1);
    return encryptor.decrypt(cipher);
  }

  /**
   * Loads a JKS store. A null password loads it without checking its integrity, and that is how
   * the truststores are read here.
   */
  static KeyStore load(Path file, char[] password) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("JKS");
    try (InputStream in = Files.newInputStream(file)) {
      keyStore.load(in, password);
    }
    return keyStore;
  }

  /**
   * Returns every entry name in the zip, directories included, and closes the file before
   * returning.
   */
  static List<String> zipEntries(Path zip) throws IOException {
    try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(zip.toFile())) {
      return file.stream().map(java.util.zip.ZipEntry::getName).collect(Collectors.toList());
    }
  }
}
