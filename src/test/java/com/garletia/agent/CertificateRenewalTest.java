package com.garletia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.garletia.agent.installer.ProgramRun;
import com.garletia.mule.runtime.standin.Launcher;
import com.garletia.platform.standin.PlatformStandIn;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.lifecycle.Initialisable;

/**
 * The administration service renews the agent's certificate through the authentication proxy of
 * the platform that registered it (the platform stand-in on loopback).
 */
class CertificateRenewalTest {

  @TempDir
  Path temp;

  /**
   * These properties are JVM-wide, so clearing them keeps values set here from reaching other
   * tests in the same JVM.
   */
  @AfterEach
  void clearProperties() {
    System.clearProperty("mule.agent.configuration.password");
    System.clearProperty("mule.agent.configuration.folder");
  }

  @Test
  void theAdministrationServiceRenewsTheAgentCertificate() throws Exception {
    try (PlatformStandIn platform = new PlatformStandIn(PlatformStandIn.DEFAULT_PORT + 10, false).start()) {
      Path home = ProgramRun.newMuleHome(temp);
      ProgramRun registration = ProgramRun.of(ProgramRun.SETUP, home).masterPassword("m4ster")
          .run("-H", platform.registrationToken(), "server-renewed", "-A", platform.consoleUri());
      assertEquals(0, registration.exitCode, registration.toString());
      Path keystore = home.resolve("conf/mule-agent.jks");
      // The certificate as registered, kept to compare with the renewed one.
      X509Certificate registered = agentCertificate(keystore);

      // The same password that the registration was given as master password.
      System.setProperty("mule.agent.configuration.password", "m4ster");
      System.clearProperty("mule.agent.configuration.folder");
      // The plug-in that the registration installed; the first step that start() takes once the
      // license is found valid.
      Object administration = AgentPluginTest.member(Launcher.load(home.toFile()).getPlugin(), "administrationService");
      ((Initialisable) administration).initialise();
      TimeZone zone = TimeZone.getDefault();
      // A zone where the renewal falls in the afternoon, where a 12-hour clock would show.
      int offset = Math.floorMod(18 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
      TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
      // Nanoseconds are dropped because the backup name only has seconds; a backup made in the
      // same second would otherwise compare as before it.
      LocalDateTime before = LocalDateTime.now().withNano(0);
      LocalDateTime after;
      try {
        AgentPluginTest.invoke(administration, "renewAgentCertificate");
        after = LocalDateTime.now();
      } finally {
        // Restored in finally so a failed renewal does not leave the JVM in the shifted zone.
        TimeZone.setDefault(zone);
      }

      X509Certificate renewed = agentCertificate(keystore);
      // A new key pair, but the same subject.
      assertNotEquals(registered.getPublicKey(), renewed.getPublicKey());
      assertEquals(registered.getSubjectX500Principal(), renewed.getSubjectX500Principal());
      renewed.verify(platform.getCaCertificate().getPublicKey());
      List<String> backups;
      try (Stream<Path> files = Files.list(home.resolve("conf"))) {
        backups = files.map(f -> f.getFileName().toString()).filter(f -> f.startsWith("mule-agent.jks.")).toList();
      }
      // Exactly one file named mule-agent.jks. followed by a suffix, the backup of the keystore
      // before renewal.
      assertEquals(1, backups.size());
      LocalDateTime backup = LocalDateTime.parse(backups.get(0).substring("mule-agent.jks.".length()),
          DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
      // The backup time parsed from the name must lie between before and after; the file name is
      // shown on failure.
      assertFalse(backup.isBefore(before) || backup.isAfter(after), backups.get(0));
    }
  }

  private static X509Certificate agentCertificate(Path keystore) throws Exception {
    KeyStore store = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(keystore.toFile())) {
      // With a null password the keystore loads without checking its integrity.
      store.load(in, null);
    }
    // getCertificate returns null when the keystore has no "agent" alias.
    return (X509Certificate) store.getCertificate("agent");
  }
}
