/* Stand-in for the disk-buffering library of the versions the ingestion client was written for (not served here); hands on to the served version, which stores and reads the batches. */
package io.opentelemetry.contrib.disk.buffering;

import io.opentelemetry.contrib.disk.buffering.internal.utils.SignalTypes;
import io.opentelemetry.contrib.disk.buffering.storage.impl.FileStorageConfiguration;

import java.io.File;

/** Where and how batches are stored: a root folder with one sub-folder per signal, and file limits. */
public final class StorageConfiguration {

  private final File rootDir;
  private final boolean debugEnabled;
  private final FileStorageConfiguration fileStorageConfiguration;

  private StorageConfiguration(File rootDir, boolean debugEnabled, FileStorageConfiguration fileStorageConfiguration) {
    this.rootDir = rootDir;
    this.debugEnabled = debugEnabled;
    this.fileStorageConfiguration = fileStorageConfiguration;
  }

  public static Builder builder() {
    return new Builder();
  }

  public File getRootDir() {
    return rootDir;
  }

  boolean isDebugEnabled() {
    return debugEnabled;
  }

  FileStorageConfiguration getFileStorageConfiguration() {
    return fileStorageConfiguration;
  }

  File getSignalDir(SignalTypes signal) {
    return new File(rootDir, signal.name());
  }

  public static final class Builder {

    private File rootDir;
    private boolean debugEnabled;
    private final FileStorageConfiguration.Builder files = FileStorageConfiguration.builder();

    private Builder() {}

    public Builder setRootDir(File rootDir) {
      this.rootDir = rootDir;
      return this;
    }

    /** Logs each stored batch that is sent, and each that could not be. */
    public Builder setDebugEnabled(boolean debugEnabled) {
      this.debugEnabled = debugEnabled;
      return this;
    }

    public Builder setMaxFileSize(int maxFileSize) {
      files.setMaxFileSize(maxFileSize);
      return this;
    }

    public Builder setMaxFolderSize(int maxFolderSize) {
      files.setMaxFolderSize(maxFolderSize);
      return this;
    }

    public Builder setMaxFileAgeForWriteMillis(long maxFileAgeForWriteMillis) {
      files.setMaxFileAgeForWriteMillis(maxFileAgeForWriteMillis);
      return this;
    }

    public Builder setMinFileAgeForReadMillis(long minFileAgeForReadMillis) {
      files.setMinFileAgeForReadMillis(minFileAgeForReadMillis);
      return this;
    }

    public Builder setMaxFileAgeForReadMillis(long maxFileAgeForReadMillis) {
      files.setMaxFileAgeForReadMillis(maxFileAgeForReadMillis);
      return this;
    }

    public StorageConfiguration build() {
      if (rootDir == null) {
        throw new IllegalStateException("rootDir is required");
      }
      return new StorageConfiguration(rootDir, debugEnabled, files.build());
    }
  }
}
