/*
 * Runs one registration against a PlatformStandIn built with its second argument set to true. The
 * core-services, console and authentication-proxy addresses are passed through -C, -W and -Z. The
 * test checks that the legacy path was reported and what that path wrote to the descriptor, the
 * stores and wrapper.conf, using the helpers of the other installer tests.
 */
package com.garletia.agent.installer;

import static com.garletia.agent.installer.AgentSetupTest.section;
import static com.garletia.agent.installer.AgentSetupTest.yaml;
import static com.garletia.agent.installer.PlatformJobsTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.platform.standin.PlatformStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Registration with a platform that answers the old way (406, then the certificate alone), found
 * through the shipped prod.properties: the client credentials come from the core services, the
 * truststore from the shipped standin-truststore.jks.
 */
class LegacyRegistrationTest {

  @TempDir
  Path temp;

  @Test
  void legacyRegistrationGetsTheCredentialsFromTheCoreServices() throws Exception {
    // try-with-resources closes the platform even when an assertion fails, which frees
    // DEFAULT_PORT, a port that PlatformJobsTest also binds.
    try (PlatformStandIn platform = new PlatformStandIn(PlatformStandIn.DEFAULT_PORT, true).start()) {
      Path home = ProgramRun.newMuleHome(temp);
      String console = platform.getConsole().getUri();

      ProgramRun run = ProgramRun.of(ProgramRun.SETUP, home).run("-H", platform.registrationToken(), "legacy-server",
          "-C", platform.coreServicesUri(), "-W", console, "-Z", platform.authProxyUri());

      assertEquals(0, run.exitCode, run.toString());
      assertTrue(run.output.contains("Detected Legacy Registration"), run.output);
      Map<String, Object> descriptor = yaml(home.resolve("conf/mule-agent.yml"));
      assertEquals(console, section(section(descriptor, "transports"), "websocket.transport").get("consoleUri"));
      Map<String, Object> global = section(descriptor, "globalConfiguration");
      assertEquals(platform.authProxyUri(), section(global, "authenticationProxy").get("endpoint"));
      // No master password was given, so the password read from the descriptor is used directly to
      // open the keystore, without the decrypt step that PlatformJobsTest applies.
      char[] password = String.valueOf(section(global, "security").get("keyStorePassword")).toCharArray();
      X509Certificate agent = (X509Certificate) load(home.resolve("conf/mule-agent.jks"), password).getCertificate("agent");
      // The agent certificate must be signed by the platform CA, and the truststore holds that CA
      // under the alias hybrid instead of onprem.
      agent.verify(platform.getCaCertificate().getPublicKey());
      KeyStore truststore = load(home.resolve("conf/anypoint-truststore.jks"), null);
      assertEquals(platform.getCaCertificate(), truststore.getCertificate("hybrid"));
      String wrapper = Files.readString(home.resolve("conf/wrapper.conf"));
      // The client credentials obtained from the core services end up as JVM options in
      // wrapper.conf.
      assertTrue(wrapper.contains("-Danypoint.platform.client_id=" + platform.getClientId()), wrapper);
      assertTrue(wrapper.contains("-Danypoint.platform.client_secret=" + platform.getClientSecret()), wrapper);
    }
  }
}
