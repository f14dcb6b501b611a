/*
 * Tests AgentPlugin against descriptors written into a per-test MULE_HOME: where service fields
 * take their values, refusal to start without a licence, the order of lifecycle calls, encrypted
 * password fields, malformed YAML, and the server id carried into the log. Because start() refuses
 * to go on without a valid licence, startBehindTheLicenseCheck performs its later steps by
 * reflection on a plug-in loaded by Launcher. System properties are JVM-wide, so prepareMuleHome
 * and clearProperties reset them around each test.
 */
package com.garletia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.garletia.agent.configuration.descriptor.YamlMuleAgentDescriptor;
import com.garletia.agent.configuration.encryption.EncryptionServiceBuilder;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.mule.runtime.standin.Launcher;
import com.garletia.mule.runtime.standin.StandInRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configurator;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.api.lifecycle.StartException;

class AgentPluginTest {

  @TempDir
  Path muleHome;

  /**
   * The steps that start() takes once the license is found valid, on the plug-in that the runtime
   * stand-in has loaded. The runtime's deployment startup then runs the startup listener.
   */
  static AgentPlugin startBehindTheLicenseCheck(StandInRuntime runtime) throws Exception {
    // The cast needs the plug-in to come from this test's class loader, or it fails with
    // ClassCastException, so startAnyBehindTheLicenseCheck is the one to use otherwise.
    startAnyBehindTheLicenseCheck(runtime);
    return (AgentPlugin) runtime.getPlugin();
  }

  /**
   * The same steps through reflection, so that they run as well on a plug-in that the runtime
   * stand-in loaded with a class loader of its own (an installed plug-in).
   */
  static void startAnyBehindTheLicenseCheck(StandInRuntime runtime) throws Exception {
    // The three collaborators are read from private fields by name, so renaming any of them in
    // AgentPlugin makes this fail with NoSuchFieldException.
    Object plugin = runtime.getPlugin();
    Object administration = member(plugin, "administrationService");
    Object transports = member(plugin, "transportManager");
    Object services = member(plugin, "serviceLifecycleManager");
    ((Initialisable) administration).initialise();
    // Order matters: administration, then transports, then services are initialised, and
    // transports start before services, the sequence that
    // behindTheLicenseCheckTheLifecycleRunsInItsOrder asserts.
    invoke(transports, "initialise");
    invoke(services, "initialiseServices");
    invoke(transports, "start");
    invoke(services, "startServices");
    // The listener runs only once the deployment service is started, so callers start it
    // afterwards; setMuleStarted comes first so the transport sees muleStarted=true.
    runtime.getDeploymentService().addStartupListener(() -> {
      invoke(administration, "setMuleStarted", true);
      invoke(transports, "enableIncomingRequests");
    });
  }

  static Object member(Object plugin, String fieldName) throws ReflectiveOperationException {
    Field field = plugin.getClass().getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.get(plugin);
  }

  static void invoke(Object target, String name, Object... arguments) {
    try {
      // Takes the first public method, inherited ones included, with this name and argument count;
      // overloads with the same count are not told apart, and no match ends in
      // NoSuchElementException.
      Method method = Arrays.stream(target.getClass().getMethods())
          .filter(m -> m.getName().equals(name) && m.getParameterCount() == arguments.length).findFirst().orElseThrow();
      method.setAccessible(true);
      method.invoke(target, arguments);
    } catch (InvocationTargetException e) {
      // An unchecked exception from the called method is rethrown unchanged; a checked one is
      // wrapped, since this helper declares none and runs inside the startup-listener lambda.
      throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A MULE_HOME whose conf/mule-agent.yml holds the given text, as the runtime hands it over. */
  static void prepareMuleHome(Path muleHome, String descriptor) throws IOException {
    Files.createDirectories(muleHome.resolve("conf"));
    Files.writeString(muleHome.resolve("conf/mule-agent.yml"), descriptor);
    // A JVM-wide setting: each plug-in built later in the same JVM reads this directory until
    // another test replaces it.
    System.setProperty("mule.home", muleHome.toString());
    System.clearProperty("mule.agent.configuration.folder");
  }

  @AfterEach
  void clearProperties() {
    // Clearing these keeps a master password or a field override from reaching later tests in the
    // same JVM.
    System.clearProperty("mule.agent.configuration.password");
    System.clearProperty("test.recording.service.overriddenByProperty");
    System.clearProperty("mule.agent.configuration.folder");
  }

  @Test
  void givesEachComponentItsConfiguredValuesAndRefusesToStartWithoutLicense() throws Exception {
    // Each field tests one step of precedence: overriddenByProperty is in the section and a system
    // property, fromSection in the section and globalConfiguration, fromGlobal only global,
    // fromDefault nowhere; so a system property beats the section, which beats
    // globalConfiguration, which beats the field's default.
    prepareMuleHome(muleHome, String.join("\n",
        "services:",
        "  test.recording.service:",
        "    overriddenByProperty: section",
        "    fromSection: section",
        "globalConfiguration:",
        "  fromSection: global",
        "  fromGlobal: global",
        ""));
    System.setProperty("test.recording.service.overriddenByProperty", "property");

    AgentPlugin plugin = new AgentPlugin();
    // initialise() alone builds the injector and configures the services; the licence only stops
    // start().
    plugin.initialise();

    TestModuleProvider.RecordingService service = recordingService(plugin);
    assertEquals("property", service.overriddenByProperty);
    assertEquals("section", service.fromSection);
    assertEquals("global", service.fromGlobal);
    assertEquals("default", service.fromDefault);

    StartException refused = assertThrows(StartException.class, plugin::start);
    assertEquals("License not valid. The agent will not start.", refused.getMessage());
  }

  @Test
  void behindTheLicenseCheckTheLifecycleRunsInItsOrder() throws Exception {
    // An empty YAML map leaves the components at their defaults.
    prepareMuleHome(muleHome, "{}\n");
    TestModuleProvider.EVENTS.clear();
    StandInRuntime runtime = Launcher.load(muleHome.toFile());
    AgentPlugin plugin = startBehindTheLicenseCheck(runtime);
    runtime.getDeploymentService().start();
    plugin.stop();
    plugin.dispose();

    // stop and dispose also take transports before services, the same order as initialise and
    // start, not the reverse.
    assertEquals(Arrays.asList("transport.initialise", "service.initialise", "transport.start", "service.start",
        "transport.enableIncomingRequests muleStarted=true",
        "transport.stop", "service.stop", "transport.dispose", "service.dispose"), TestModuleProvider.EVENTS);
  }

  @Test
  void passwordValuesAreStoredEncryptedAndReadBackOnlyWithTheMasterPassword() throws Exception {
    prepareMuleHome(muleHome, "{}\n");
    // With the master password set, password fields are encrypted when written and decrypted when
    // a plug-in reads them.
    System.setProperty("mule.agent.configuration.password", "master");
    String confFolder = muleHome.resolve("conf").toString();
    // Writes the field value straight into the descriptor before any plug-in exists, so the
    // plug-in built below reads an entry that is already encrypted.
    new YamlMuleAgentDescriptor(confFolder, "mule-agent.yml", EncryptionServiceBuilder.newInstance().build())
        .setFieldValue(TestModuleProvider.RecordingService.class,
                       TestModuleProvider.RecordingService.class.getDeclaredField("secret"), "s3cret");

    String descriptor = Files.readString(muleHome.resolve("conf/mule-agent.yml"));
    // The stored value is a quoted tag that names the cipher, and the plain text must appear
    // nowhere in the file.
    assertTrue(descriptor.contains("secret: '![PBEWITHSHA1ANDDESEDE,"), descriptor);
    assertFalse(descriptor.contains("s3cret"));
    // The injector is used right after construction, without initialise(), and already yields the
    // decrypted secret.
    assertEquals("s3cret", recordingService(new AgentPlugin()).secret);

    System.clearProperty("mule.agent.configuration.password");
    System.clearProperty("mule.agent.configuration.folder");
    // Without the master password the entry cannot be decrypted, and the field stays null rather
    // than holding the cipher text.
    assertNull(recordingService(new AgentPlugin()).secret);
  }

  private static TestModuleProvider.RecordingService recordingService(AgentPlugin plugin) {
    // Services are bound as a map keyed by component id; the anonymous TypeLiteral keeps the
    // generic type for the Guice key.
    return (TestModuleProvider.RecordingService) plugin.injector
        .getInstance(Key.get(new TypeLiteral<Map<String, MuleAgentService>>() {})).get("test.recording.service");
  }

  @Test
  void malformedDescriptorFailsInitialisation() throws Exception {
    prepareMuleHome(muleHome, "services: [unclosed\n");

    assertThrows(InitialisationException.class, new AgentPlugin()::initialise);
  }

  @Test
  void serverIdIsTheAgentCertificateCommonNameAndTheLogFileCarriesIt() throws Exception {
    prepareMuleHome(muleHome, String.join("\n",
        "globalConfiguration:",
        "  security:",
        "    keyStorePassword: secret",
        ""));
    AgentPlugin plugin = new AgentPlugin();
    String confFolder = muleHome.resolve("conf").toString();
    assertEquals("N/A", plugin.getServerIdFromCertificate(confFolder + "/mule-agent.jks", confFolder + "/mule-agent.yml"));

    // The keystore password equals keyStorePassword in the descriptor, and the certificate's CN is
    // server-42.
    writeAgentKeystore(muleHome.resolve("conf/mule-agent.jks").toFile(), "CN=server-42, O=test", "secret");
    System.clearProperty("mule.agent.configuration.folder");
    // One plug-in runs in a runtime: drop the appender that the plug-ins of earlier tests made.
    AbstractConfiguration logConfiguration = (AbstractConfiguration) ((LoggerContext) LogManager
        .getContext(AgentPlugin.class.getClassLoader(), false)).getConfiguration();
    // With the old appender gone, the plug-in constructed below installs one that writes under
    // this test's MULE_HOME.
    logConfiguration.removeAppender(AgentPlugin.MULE_AGENT_APPENDER);
    Configurator.setLevel("com.garletia.agent", Level.INFO);
    new AgentPlugin();
    // The appender buffers its writes, so its manager is flushed before the file is read.
    logConfiguration.<RollingRandomAccessFileAppender>getAppender(AgentPlugin.MULE_AGENT_APPENDER).getManager().flush();

    String log = Files.readString(muleHome.resolve("logs/mule_agent.log"), StandardCharsets.UTF_8);
    assertTrue(log.contains(" server-42 com.garletia.agent"), log);
  }

  /**
   * Writes a JKS keystore holding one RSA 2048-bit key under alias agent, with a self-signed
   * certificate (issuer equals subject), serial 1, valid from now for 86400000 ms, one day; one
   * password guards both key and store.
   */
  static void writeAgentKeystore(File file, String subject, String password) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keyPair = generator.generateKeyPair();
    X500Name name = new X500Name(subject);
    Date now = new Date();
    X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
        new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now, new Date(now.getTime() + 86400000L), name, keyPair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    KeyStore keyStore = KeyStore.getInstance("JKS");
    keyStore.load(null, null);
    keyStore.setKeyEntry("agent", keyPair.getPrivate(), password.toCharArray(), new Certificate[] {certificate});
    try (FileOutputStream out = new FileOutputStream(file)) {
      keyStore.store(out, password.toCharArray());
    }
  }
}
