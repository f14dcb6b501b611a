/*
 * Runs the setup program through ProgramRun with a fresh temporary home and checks its exit code,
 * its output and the files it leaves behind. The tests cover the help text, the encryption and
 * decryption of single values and of the descriptor's passwords with a master password, refusal
 * when the master password is missing or wrong, and the insecure and secure installs that unpack
 * the plug-in and configure the REST transport. The yaml and section helpers parse the descriptor
 * and fetch nested maps. The other installer tests import them.
 */
package com.garletia.agent.installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * The setup program's jobs that need no platform: help, encryption, insecure and secure installs.
 */
class AgentSetupTest {

  /**
   * Finds an encrypted value in the output: a single-quoted token that starts with the algorithm
   * tag and runs to the first closing bracket. Group 1 is that token without the quotes, ready to
   * hand back to --decrypt.
   */
  private static final Pattern ENCRYPTED = Pattern.compile("'(!\\[PBEWITHSHA1ANDDESEDE,[^\\]]+\\])'");

  @TempDir
  Path temp;
  Path home;

  @BeforeEach
  void muleHome() throws IOException {
    // Each test builds its own home inside its own temporary directory, so descriptors and
    // installs written by one test are not seen by another.
    home = ProgramRun.newMuleHome(temp);
  }

  @Test
  void helpListsTheModesAndHidesTheEnvironment() throws Exception {
    // The help must exit 0, list every mode's option with its argument names, and keep the
    // environment option out of the listing.
    ProgramRun run = ProgramRun.of(ProgramRun.SETUP, home).run("--help");

    assertEquals(0, run.exitCode, run.toString());
    assertTrue(run.output.contains("usage: Mule Agent Installer"), run.output);
    for (String option : new String[] {"-H,--hybrid <TOKEN> <NAME>", "-I,--insecure", "-S,--secure", "-U,--update",
        "-E,--encrypt <PLAIN_VALUE>", "--decrypt <ENCRYPTED_VALUE>", "-A,--amc-host <AMC_HOST>"}) {
      assertTrue(run.output.contains(option), option + " missing from\n" + run.output);
    }
    assertFalse(run.output.contains("--environment"), run.output);
  }

  @Test
  void encryptsAndDecryptsAValueWithTheMasterPassword() throws Exception {
    // ProgramRun supplies the master password, not the command line. With a value after -E, only
    // that value is encrypted and printed, and the printed token must not contain the plain text.
    ProgramRun encrypt = ProgramRun.of(ProgramRun.SETUP, home).masterPassword("m4ster").run("-E", "s3cret");
    assertEquals(0, encrypt.exitCode, encrypt.toString());
    Matcher encrypted = ENCRYPTED.matcher(encrypt.output);
    assertTrue(encrypted.find(), encrypt.output);
    assertFalse(encrypted.group(1).contains("s3cret"));

    // Decrypting the printed token with the same master password must print back the original
    // value.
    ProgramRun decrypt = ProgramRun.of(ProgramRun.SETUP, home).masterPassword("m4ster").run("--decrypt", encrypted.group(1));
    assertEquals(0, decrypt.exitCode, decrypt.toString());
    assertTrue(decrypt.output.contains("Plain value: 's3cret'"), decrypt.output);
  }

  @Test
  void encryptsThePasswordsOfTheDescriptorAndPrintsThemDecrypted() throws Exception {
    // The descriptor holds three passwords in two sections, plus an alias that is not a secret and
    // must be left alone.
    Path descriptor = home.resolve("conf/mule-agent.yml");
    Files.writeString(descriptor, String.join("\n",
        "transports:",
        "  websocket.transport:",
        "    enabled: true",
        "globalConfiguration:",
        "  security:",
        "    keyStorePassword: storePw1",
        "    keyStoreAlias: agent",
        "    keyStoreAliasPassword: aliasPw2",
        "  proxyConfiguration:",
        "    host: proxy.local",
        "    port: 3128",
        "    user: me",
        "    password: proxyPw3",
        ""));

    // With no value, -E encrypts the descriptor in place. Each of the three passwords is rewritten
    // with the algorithm prefix, the alias keeps its plain value, and no plain password remains
    // anywhere in the file.
    ProgramRun encrypt = ProgramRun.of(ProgramRun.SETUP, home).masterPassword("m4ster").run("-E");
    assertEquals(0, encrypt.exitCode, encrypt.toString());
    assertTrue(encrypt.output.contains(InstallerMessages.encryptionSuccess()), encrypt.output);
    Map<String, Object> global = section(yaml(descriptor), "globalConfiguration");
    for (Object value : new Object[] {section(global, "security").get("keyStorePassword"),
        section(global, "security").get("keyStoreAliasPassword"), section(global, "proxyConfiguration").get("password")}) {
      assertTrue(String.valueOf(value).startsWith("![PBEWITHSHA1ANDDESEDE,"), String.valueOf(value));
    }
    assertEquals("agent", section(global, "security").get("keyStoreAlias"));
    for (String plain : new String[] {"storePw1", "aliasPw2", "proxyPw3"}) {
      assertFalse(Files.readString(descriptor).contains(plain), Files.readString(descriptor));
    }

    // A second run finds only encrypted values and reports that none were encrypted, still exiting
    // 0.
    ProgramRun again = ProgramRun.of(ProgramRun.SETUP, home).masterPassword("m4ster").run("-E");
    assertEquals(0, again.exitCode, again.toString());
    assertTrue(again.output.contains(InstallerMessages.encryptionNoSecretsEncrypted()), again.output);

    // The descriptor is printed decrypted only to a console.
    Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/script")), "util-linux script gives the console");
    // onTerminal runs the program under the script tool so that it sees a console. Without that
    // tool the assumption skips the rest of the test instead of failing it.
    ProgramRun decrypt = ProgramRun.of(ProgramRun.SETUP, home).masterPassword("m4ster").onTerminal().run("--decrypt");
    assertEquals(0, decrypt.exitCode, decrypt.toString());
    for (String plain : new String[] {"keyStorePassword: storePw1", "keyStoreAliasPassword: aliasPw2", "password: proxyPw3"}) {
      assertTrue(decrypt.output.contains(plain), plain + " missing from\n" + decrypt.output);
    }
  }

  @Test
  void refusesToEncryptOrDecryptWithoutAMasterPassword() throws Exception {
    Path descriptor = home.resolve("conf/mule-agent.yml");
    // The content is kept so the last assertion can prove that every refused run left the file
    // untouched.
    String content = "globalConfiguration:\n  security:\n    keyStorePassword: storePw1\n";
    Files.writeString(descriptor, content);

    // Tries both forms of each mode, a single value and the whole descriptor. Each run must exit
    // 255 with the missing-master-password message and print no encrypted token.
    for (String[] args : new String[][] {{"-E", "s3cret"}, {"--decrypt", "![PBEWITHSHA1ANDDESEDE,AAAA]"}, {"-E"}, {"--decrypt"}}) {
      ProgramRun run = ProgramRun.of(ProgramRun.SETUP, home).run(args);
      assertEquals(255, run.exitCode, String.join(" ", args) + ": " + run);
      assertTrue(run.output.contains(InstallerMessages.decryptionMasterPasswordNotFound()), run.output);
      assertFalse(run.output.contains("PBEWITHSHA1ANDDESEDE,"), run.output);
    }
    assertEquals(content, Files.readString(descriptor));
  }

  @Test
  void aWrongMasterPasswordDoesNotDecrypt() throws Exception {
    // The value is encrypted with one master password and decrypted with another. The decrypt run
    // must exit 255, report the failure and never print the plain value.
    ProgramRun encrypt = ProgramRun.of(ProgramRun.SETUP, home).masterPassword("right").run("-E", "s3cret");
    Matcher encrypted = ENCRYPTED.matcher(encrypt.output);
    assertTrue(encrypted.find(), encrypt.output);

    ProgramRun decrypt = ProgramRun.of(ProgramRun.SETUP, home).masterPassword("wrong").run("--decrypt", encrypted.group(1));

    assertEquals(255, decrypt.exitCode, decrypt.toString());
    assertTrue(decrypt.output.contains("Encryption failed"), decrypt.output);
    assertFalse(decrypt.output.contains("s3cret"), decrypt.output);
  }

  @Test
  void insecureInstallUnpacksThePluginAndConfiguresTheRestTransport() throws Exception {
    // An unpacked plug-in directory with an extra file, and a packed jar beside it, are laid out
    // as an older install would leave them. The insecure install must remove both.
    Path plugin = home.resolve("server-plugins/mule-agent-plugin");
    Files.createDirectories(plugin);
    Files.writeString(plugin.resolve("left-over.txt"), "from an older agent");
    Path packed = home.resolve("server-plugins/mule-agent-plugin.jar");
    Files.writeString(packed, "an older agent, packed");

    ProgramRun run = ProgramRun.of(ProgramRun.SETUP, home).run("-I");

    assertEquals(0, run.exitCode, run.toString());
    assertFalse(Files.exists(plugin.resolve("left-over.txt")));
    assertFalse(Files.exists(packed));
    // The unpacked plug-in holds the agent classes but not the installer classes. Its manifest
    // carries a version such as 2.4, since the pattern requires digits, a dot, then digits.
    assertTrue(Files.isRegularFile(plugin.resolve("com/garletia/agent/AgentPlugin.class")));
    assertFalse(Files.exists(plugin.resolve("com/garletia/agent/installer/AgentInstaller.class")), "the setup program is not part of the plug-in");
    try (var in = Files.newInputStream(plugin.resolve("META-INF/MANIFEST.MF"))) {
      assertTrue(new Manifest(in).getMainAttributes().getValue("Implementation-Version").matches("\\d+\\.\\d+.*"));
    }
    // The written descriptor turns the WebSocket transport off and sets the REST transport's port
    // to 9999.
    Map<String, Object> transports = section(yaml(home.resolve("conf/mule-agent.yml")), "transports");
    assertEquals(false, section(transports, "websocket.transport").get("enabled"));
    assertEquals(9999, section(transports, "rest.agent.transport").get("port"));
  }

  @Test
  void secureInstallCopiesTheStoresItIsGivenAndSecuresTheRestTransport() throws Exception {
    Path keystore = temp.resolve("rest-keystore.jks");
    Path truststore = temp.resolve("rest-truststore.jks");
    // keytool builds a JKS keystore with an RSA key pair under the alias rest, exports its
    // certificate and imports that certificate into a separate truststore. This gives the install
    // real stores with known passwords.
    keytool("-genkeypair", "-alias", "rest", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=rest", "-validity", "30",
        "-storetype", "JKS", "-keystore", keystore.toString(), "-storepass", "storePass", "-keypass", "aliasPass");
    keytool("-exportcert", "-alias", "rest", "-keystore", keystore.toString(), "-storepass", "storePass",
        "-file", temp.resolve("rest.cer").toString());
    keytool("-importcert", "-noprompt", "-alias", "rest", "-file", temp.resolve("rest.cer").toString(),
        "-storetype", "JKS", "-keystore", truststore.toString(), "-storepass", "trustPass");

    // An alias that the keystore does not hold is refused, and nothing is written.
    ProgramRun refused = ProgramRun.of(ProgramRun.SETUP, home)
        .answers(keystore.toString(), "storePass", truststore.toString(), "missing", "aliasPass")
        .run("-S");
    // The answers are consumed in prompt order: keystore path, keystore password, truststore path,
    // alias, alias password. Only the alias differs from the accepted run below.
    assertTrue(refused.output.contains("Could not validate keystoreAlias"), refused.toString());
    // Neither the copied keystore nor a descriptor exists, so the alias is validated before any
    // file is written.
    assertFalse(Files.exists(home.resolve("conf/rest-keystore.jks")));
    assertFalse(Files.exists(home.resolve("conf/mule-agent.yml")));

    // The same answers as above, but with the alias that the keystore really holds.
    ProgramRun run = ProgramRun.of(ProgramRun.SETUP, home)
        .answers(keystore.toString(), "storePass", truststore.toString(), "rest", "aliasPass")
        .run("-S");

    assertEquals(0, run.exitCode, run.toString());
    assertTrue(run.output.contains(InstallerMessages.secureSuccessful()), run.output);
    assertTrue(Files.isRegularFile(home.resolve("server-plugins/mule-agent-plugin/com/garletia/agent/AgentPlugin.class")));
    // The keystore is copied byte for byte under its own name. The truststore is copied byte for
    // byte under a fixed name.
    assertArrayEquals(Files.readAllBytes(keystore), Files.readAllBytes(home.resolve("conf/rest-keystore.jks")));
    assertArrayEquals(Files.readAllBytes(truststore), Files.readAllBytes(home.resolve("conf/anypoint-truststore.jks")));
    Map<String, Object> transports = section(yaml(home.resolve("conf/mule-agent.yml")), "transports");
    assertEquals(false, section(transports, "websocket.transport").get("enabled"));
    Map<String, Object> rest = section(transports, "rest.agent.transport");
    assertEquals(9999, rest.get("port"));
    // The REST security section names the keystore by its file name alone and keeps all three
    // passwords exactly as they were answered, in plain form.
    Map<String, Object> security = section(rest, "restSecurity");
    assertEquals("rest-keystore.jks", security.get("keyStoreFile"));
    assertEquals("storePass", security.get("keystorePassword"));
    assertEquals("rest", security.get("keyStoreAlias"));
    assertEquals("aliasPass", security.get("keyStoreAliasPassword"));
  }

  /**
   * Runs the keytool of the JDK that runs the tests. Stderr is merged into stdout so a failing
   * call's message shows in the assertion. The output is read to the end before waitFor, so a full
   * pipe cannot stall the process.
   */
  private void keytool(String... args) throws IOException, InterruptedException {
    String[] command = new String[args.length + 1];
    command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
    System.arraycopy(args, 0, command, 1, args.length);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    assertEquals(0, process.waitFor(), output);
  }

  /**
   * Parses a YAML file into nested maps. The top level must be a mapping for the result to be
   * usable as a Map.
   */
  static Map<String, Object> yaml(Path file) throws IOException {
    try (Reader reader = new FileReader(file.toFile())) {
      return new Yaml().load(reader);
    }
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> section(Map<String, Object> map, String key) {
    Object value = map.get(key);
    assertTrue(value instanceof Map, key + " is not a section of " + map);
    return (Map<String, Object>) value;
  }
}
