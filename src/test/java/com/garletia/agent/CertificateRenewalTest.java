package com.garletia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.garletia.agent.installer.ProgramRun;
import com.garletia.agent.services.administration.MuleAgentAdministrationService;
import com.garletia.mule.runtime.standin.Launcher;
import com.garletia.platform.standin.PlatformStandIn;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The administration service renews the agent's certificate through the authentication proxy of
 * the platform that registered it (the platform stand-in on loopback).
 */
class CertificateRenewalTest {

  @TempDir
  Path temp;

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
      X509Certificate registered = agentCertificate(keystore);

      System.setProperty("mule.agent.configuration.password", "m4ster");
      System.clearProperty("mule.agent.configuration.folder");
      AgentPlugin plugin = (AgentPlugin) Launcher.load(home.toFile()).getPlugin();
      // The first step that start() takes once the license is found valid.
      MuleAgentAdministrationService administration = (MuleAgentAdministrationService) plugin.administrationService;
      administration.initialise();
      administration.renewAgentCertificate();

      X509Certificate renewed = agentCertificate(keystore);
      assertNotEquals(registered.getPublicKey(), renewed.getPublicKey());
      assertEquals(registered.getSubjectX500Principal(), renewed.getSubjectX500Principal());
      renewed.verify(platform.getCaCertificate().getPublicKey());
      try (Stream<Path> files = Files.list(home.resolve("conf"))) {
        assertEquals(1, files.filter(f -> f.getFileName().toString().startsWith("mule-agent.jks.")).count());
      }
    }
  }

  private static X509Certificate agentCertificate(Path keystore) throws Exception {
    KeyStore store = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(keystore.toFile())) {
      store.load(in, null);
    }
    return (X509Certificate) store.getCertificate("agent");
  }
}
