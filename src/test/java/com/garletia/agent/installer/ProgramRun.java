package com.garletia.agent.installer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main as a user does: a new JVM on this test's class path, in MULE_HOME/bin,
 * with the given arguments, environment and typed answers. The programs end with System.exit, so
 * they cannot run inside the test's JVM.
 */
public final class ProgramRun {

  public static final String SETUP = "com.garletia.agent.installer.AgentInstaller";
  public static final String RENEWER = "com.garletia.agent.certificate.AgentCertificateRenewer";

  public final int exitCode;
  public final String output;

  private ProgramRun(int exitCode, String output) {
    this.exitCode = exitCode;
    this.output = output;
  }

  public static Builder of(String mainClass, Path muleHome) {
    return new Builder(mainClass, muleHome);
  }

  @Override
  public String toString() {
    return "exit " + exitCode + ", output:\n" + output;
  }

  public static final class Builder {
    private final String mainClass;
    private final Path muleHome;
    private final Map<String, String> environment = new HashMap<>();
    private String input = "";
    private boolean terminal;

    private Builder(String mainClass, Path muleHome) {
      this.mainClass = mainClass;
      this.muleHome = muleHome;
    }

    /** The master password, given as the agent's environment variable. */
    public Builder masterPassword(String password) {
      environment.put("AGENT_VAR_master_password", password);
      return this;
    }

    /** Lines typed at the program's prompts. */
    public Builder answers(String... lines) {
      input = String.join("\n", lines) + "\n";
      return this;
    }

    /** Runs it on a terminal (util-linux script), for what the program prints only to a console. */
    public Builder onTerminal() {
      terminal = true;
      return this;
    }

    public ProgramRun run(String... args) throws IOException, InterruptedException {
      List<String> command = new ArrayList<>();
      command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
      command.add("-cp");
      command.add(System.getProperty("java.class.path"));
      command.add(mainClass);
      command.addAll(Arrays.asList(args));
      if (terminal) {
        String line = String.join(" ", command.stream().map(Builder::quote).toList());
        command = List.of("script", "-qec", line, "/dev/null");
      }
      Path bin = muleHome.resolve("bin");
      Files.createDirectories(bin);
      Path log = Files.createTempFile("program", ".log");
      ProcessBuilder builder = new ProcessBuilder(command).directory(bin.toFile())
          .redirectErrorStream(true).redirectOutput(log.toFile());
      builder.environment().remove("AGENT_VAR_master_password");
      builder.environment().putAll(environment);
      Process process = builder.start();
      try (OutputStream stdin = process.getOutputStream()) {
        stdin.write(input.getBytes(StandardCharsets.UTF_8));
      } catch (IOException ignored) {
        // the program ended before reading its answers
      }
      if (!process.waitFor(3, TimeUnit.MINUTES)) {
        process.destroyForcibly();
        throw new AssertionError(mainClass + " did not end in 3 minutes:\n" + Files.readString(log));
      }
      String output = Files.readString(log);
      Files.delete(log);
      return new ProgramRun(process.exitValue(), output);
    }

    private static String quote(String word) {
      return "'" + word.replace("'", "'\\''") + "'";
    }
  }

  /** A Mule home with bin/, conf/ (an empty wrapper.conf), server-plugins/ and a Mule 4.4.0 core jar. */
  public static Path newMuleHome(Path parent) throws IOException {
    Path home = Files.createDirectories(parent.resolve("mule-home"));
    Files.createDirectories(home.resolve("bin"));
    Files.createDirectories(home.resolve("server-plugins"));
    Files.createDirectories(home.resolve("lib").resolve("mule"));
    Files.createFile(home.resolve("lib").resolve("mule").resolve("mule-core-ee-4.4.0.jar"));
    Files.createDirectories(home.resolve("conf"));
    Files.createFile(home.resolve("conf").resolve("wrapper.conf"));
    return home;
  }
}
