/* Stand-in for the integration runtime's implementation (a small host that loads the agent); not the real runtime. */
package com.garletia.mule.runtime.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** File work of the deployment service: naming, unpacking, copying and removing applications. */
final class ArtifactFiles {

  private ArtifactFiles() {}

  /** The application name of an archive, folder or file: its name without a .jar, .zip or .xml ending. */
  static String applicationName(File source) {
    String name = source.getName();
    String lower = name.toLowerCase(Locale.ROOT);
    if (source.isFile() && (lower.endsWith(".jar") || lower.endsWith(".zip") || lower.endsWith(".xml"))) {
      return name.substring(0, name.length() - 4);
    }
    return name;
  }

  static boolean isArchiveName(String fileName) {
    String lower = fileName.toLowerCase(Locale.ROOT);
    return lower.endsWith(".jar") || lower.endsWith(".zip");
  }

  /** True if the file starts with the zip signature. */
  static boolean isZip(File file) throws IOException {
    try (InputStream in = Files.newInputStream(file.toPath())) {
      byte[] head = in.readNBytes(4);
      return head.length == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
    }
  }

  /**
   * Puts the application at {@code source} into {@code target}, replacing what was there: a folder
   * is copied, an archive unpacked, any other file copied into the new folder.
   */
  static void install(File source, File target) throws IOException {
    if (!source.exists()) {
      throw new IOException("Nothing to deploy at " + source);
    }
    if (source.getCanonicalFile().equals(target.getCanonicalFile())) {
      return;
    }
    delete(target);
    if (source.isDirectory()) {
      copyTree(source.toPath(), target.toPath());
    } else if (isZip(source)) {
      unzip(source, target);
    } else if (isArchiveName(source.getName())) {
      throw new IOException(source + " is not a valid zip or jar archive");
    } else {
      Files.createDirectories(target.toPath());
      Files.copy(source.toPath(), target.toPath().resolve(source.getName()));
    }
  }

  private static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> walk = Files.walk(from)) {
      for (Path path : (Iterable<Path>) walk::iterator) {
        Path copy = to.resolve(from.relativize(path).toString());
        if (Files.isDirectory(path)) {
          Files.createDirectories(copy);
        } else {
          Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  private static void unzip(File archive, File target) throws IOException {
    Path base = target.toPath().toAbsolutePath().normalize();
    Files.createDirectories(base);
    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive.toPath()))) {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        Path path = base.resolve(entry.getName()).normalize();
        if (!path.startsWith(base)) {
          throw new IOException("Archive entry " + entry.getName() + " points outside the application folder");
        }
        if (entry.isDirectory()) {
          Files.createDirectories(path);
        } else {
          Files.createDirectories(path.getParent());
          Files.copy(zip, path, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /** Removes a file or a folder with everything in it; nothing happens if it does not exist. */
  static void delete(File file) throws IOException {
    if (!file.exists()) {
      return;
    }
    try (Stream<Path> walk = Files.walk(file.toPath())) {
      for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
        Files.delete(path);
      }
    }
  }
}
