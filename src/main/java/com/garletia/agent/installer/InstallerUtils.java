package com.garletia.agent.installer;

import com.garletia.agent.installer.commands.CommandLineOptions;
import com.garletia.agent.util.InstallerLoggingUtils;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Helpers of the setup program: console messages, console input, the mode tests of main, zip and
 * unzip of the plug-in folder, and the agent versions (installed and bundled).
 */
public final class InstallerUtils {

  private static final String MULE_AGENT_PLUGIN_JAR = "mule-agent-plugin.jar";
  private static final String MANIFEST = "META-INF/MANIFEST.MF";

  /** Console answers read when the program has no console (input piped in). */
  private static BufferedReader stdin;

  private InstallerUtils() {
  }

  public static void info(String text) {
    InstallerLoggingUtils.info(text);
  }

  public static void error(String text) {
    InstallerLoggingUtils.error(text);
  }

  public static void debug(String text) {
    InstallerLoggingUtils.debug(text);
  }

  /**
   * Returns the folder, or prints the message and ends the program with status 1 when it is not a
   * folder.
   */
  public static File getMandatoryFolder(File folder, String message) {
    if (!folder.isDirectory()) {
      error(message);
      System.exit(1);
    }
    return folder;
  }

  public static boolean isEncryptMode(String mode) {
    return CommandLineOptions.ENCRYPT.getShortOption().equals(mode);
  }

  public static boolean isDecryptMode(String mode) {
    return CommandLineOptions.DECRYPT.getLongOption().equals(mode);
  }

  public static boolean isHelpMode(String mode) {
    return "HELP".equals(mode);
  }

  /** Reads a password without echo on a console; from standard input when there is none. */
  public static String readPassword(String label, String description) {
    prompt(label, description);
    Console console = System.console();
    if (console != null) {
      char[] password = console.readPassword();
      return password == null ? "" : new String(password);
    }
    return readLine();
  }

  public static String readFromConsole(String label, String description) {
    prompt(label, description);
    Console console = System.console();
    if (console != null) {
      String line = console.readLine();
      return line == null ? "" : line.trim();
    }
    return readLine();
  }

  public static File readFileFromConsole(String label, String description) {
    return new File(readFromConsole(label, description));
  }

  private static void prompt(String label, String description) {
    System.out.println(description);
    System.out.print(label + ": ");
    System.out.flush();
  }

  private static synchronized String readLine() {
    try {
      if (stdin == null) {
        stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      }
      String line = stdin.readLine();
      return line == null ? "" : line.trim();
    } catch (IOException e) {
      throw new IllegalStateException("Could not read the answer: " + e.getMessage(), e);
    }
  }

  /**
   * Unpacks a zip stream into the folder, which is created. A null stream (resource not bundled)
   * is an error.
   */
  public static void unzip(InputStream zip, File folder) throws IOException {
    if (zip == null) {
      throw new IOException("Nothing to unpack into " + folder + ": the archive was not found");
    }
    Path root = folder.toPath().toAbsolutePath().normalize();
    Files.createDirectories(root);
    try (ZipInputStream in = new ZipInputStream(zip)) {
      ZipEntry entry;
      while ((entry = in.getNextEntry()) != null) {
        Path target = root.resolve(entry.getName()).normalize();
        if (!target.startsWith(root)) {
          throw new IOException("Archive entry outside of the target folder: " + entry.getName());
        }
        if (entry.isDirectory()) {
          Files.createDirectories(target);
        } else {
          Files.createDirectories(target.getParent());
          Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /**
   * Zips the content of the folder into the file, which is always written: an absent folder gives
   * an empty archive.
   */
  public static void zip(File folder, File zip) throws IOException {
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      if (!folder.isDirectory()) {
        return;
      }
      Path root = folder.toPath();
      try (Stream<Path> paths = Files.walk(root)) {
        for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
          if (path.equals(root)) {
            continue;
          }
          String name = root.relativize(path).toString().replace(File.separatorChar, '/');
          if (Files.isDirectory(path)) {
            out.putNextEntry(new ZipEntry(name + "/"));
          } else {
            out.putNextEntry(new ZipEntry(name));
            Files.copy(path, out);
          }
          out.closeEntry();
        }
      }
    }
  }

  public static boolean isAgentInstalled(File muleHome) {
    return pluginFolder(muleHome).isDirectory();
  }

  /**
   * The version of the installed agent: Implementation-Version of the unpacked plug-in's manifest.
   * "0" when the plug-in or its version is absent, so that every migration applies.
   */
  public static String getInstalledAgentVersion(File muleHome) {
    File manifest = new File(pluginFolder(muleHome), MANIFEST);
    if (manifest.isFile()) {
      try (InputStream in = new FileInputStream(manifest)) {
        String version = implementationVersion(new Manifest(in));
        if (version != null) {
          return version;
        }
      } catch (IOException e) {
        debug("Could not read " + manifest + ": " + e.getMessage());
      }
    }
    return "0";
  }

  /**
   * The version of the agent bundled in this setup program (the manifest of its
   * mule-agent-plugin.jar), or the fallback when it has none.
   */
  public static String getAgentVersionFromManifest(String fallback) {
    InputStream bundled = InstallerUtils.class.getClassLoader().getResourceAsStream(MULE_AGENT_PLUGIN_JAR);
    if (bundled != null) {
      try (JarInputStream jar = new JarInputStream(bundled)) {
        String version = implementationVersion(jar.getManifest());
        if (version != null) {
          return version;
        }
      } catch (IOException e) {
        debug("Could not read the bundled agent's manifest: " + e.getMessage());
      }
    }
    return fallback;
  }

  private static String implementationVersion(Manifest manifest) {
    if (manifest == null) {
      return null;
    }
    return manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
  }

  private static File pluginFolder(File muleHome) {
    return new File(new File(muleHome, AgentInstaller.PLUGINS_FOLDER), AgentInstaller.MULE_AGENT_PLUGIN);
  }
}
