/*
 * Builds the settings an ingestion client needs from an Apache Commons Configuration: the endpoint
 * URL, TLS material, an HTTP proxy, a retry policy and disk buffering storage. The TLS helpers
 * work as a set: the is* checks tell which kind of key material is configured, getTrustManagers
 * builds the trust side, and getSslContext takes those trust managers and adds a key store. Most
 * getters read their keys with no fallback of their own, so they rely on the configuration already
 * holding defaults, as the composite built by IngestionClientFactory does.
 */
package com.garletia.ingestion.client;

import io.opentelemetry.contrib.disk.buffering.StorageConfiguration;
import io.opentelemetry.sdk.common.export.ProxyOptions;
import io.opentelemetry.sdk.common.export.RetryPolicy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
class ClientUtils {

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private ClientUtils() {}

  /**
   * Parsing with java.net.URL only serves to reject malformed input with MalformedURLException;
   * the URL's string form is returned. A missing key fails earlier in Validate.notBlank with
   * NullPointerException, and a blank one with IllegalArgumentException.
   */
  static String getBaseIngestionEndpoint(@NonNull Configuration config)
      throws MalformedURLException {
    final String endpointUrl = config.getString(
        "ingestion.endpoint.url", null);
    Validate.notBlank(endpointUrl,
        "ingestion.endpoint.url property is required");
    final URL url = new URL(endpointUrl);

    return url.toString();
  }

  /**
   * True only when the keystore file and password are both set and the truststore is given in full
   * or not at all; with no truststore, getTrustManagers falls back to the default one. For
   * example, a keystore pair plus only truststore_file logs a warning and returns false.
   */
  static boolean isTlsStoreFile(@NonNull Configuration config) {
    if (!config.containsKey("ingestion.tls.keystore_file")
        || !config.containsKey("ingestion.tls.keystore_password")) {
      return false;
    }

    if (config.containsKey("ingestion.tls.truststore_file")
        && config.containsKey("ingestion.tls.truststore_password")) {
      return true;
    }
    if (!config.containsKey("ingestion.tls.truststore_file")
        && !config.containsKey("ingestion.tls.truststore_password")) {
      return true;
    }

    log.warn("Both truststore file and password should be provided in configuration");
    return false;
  }

  /**
   * Both inline PEM-style values must be present; one alone counts as not configured.
   */
  static boolean isTlsContent(@NonNull Configuration config) {
    return config.containsKey("ingestion.tls.key")
        && config.containsKey("ingestion.tls.cert");
  }

  /**
   * Same pairing rule as isTlsContent, but for file paths to the key and certificate.
   */
  static boolean isTlsContentFile(@NonNull Configuration config) {
    return config.containsKey("ingestion.tls.key_file")
        && config.containsKey("ingestion.tls.cert_file");
  }

  /**
   * An empty or null file name initializes the factory with a null KeyStore, which makes it use
   * the JVM's default trust store. An empty type falls back to KeyStore.getDefaultType().
   */
  static TrustManager[] getTrustManagers(String trustStoreFile,
      String trustStorePassword, String trustStoreType)
      throws IOException, KeyStoreException, CertificateException,
      NoSuchAlgorithmException {
    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
        TrustManagerFactory.getDefaultAlgorithm());
    if (StringUtils.isEmpty(trustStoreFile)) {
      log.info("No truststore file provided. Using default truststore");
      trustManagerFactory.init((KeyStore) null);
    } else {
      KeyStore trustStore = KeyStore.getInstance(
          StringUtils.isEmpty(trustStoreType) ?
              KeyStore.getDefaultType() :
              trustStoreType);
      log.info("Using trustStore Type: {}", trustStore.getType());
      try (InputStream trustStoreStream = Files.newInputStream(Paths.get(trustStoreFile))) {
        // When a file is given, its password must be non-null here.
        trustStore.load(trustStoreStream, trustStorePassword.toCharArray());
      }
      trustManagerFactory.init(trustStore);
    }

    final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
    // Callers get exactly one X509TrustManager; any other result from the factory throws
    // IllegalStateException instead of returning an unusable array.
    if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
      throw new IllegalStateException(
          "Unexpected default trust managers:" + Arrays.toString(
              trustManagers));
    }
    return trustManagers;
  }

  /**
   * Loads the key store from a file that must exist, using the default type when none is given. It
   * pairs the resulting key managers with the given trust managers in a TLS context.
   */
  static SSLContext getSslContext(TrustManager[] trustManagers,
      String keyStoreFile,
      String keyStorePassword,
      String keyStoreType)
      throws KeyStoreException, IOException, CertificateException,
      NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {

    KeyStore keyStore = KeyStore.getInstance(
        StringUtils.isEmpty(keyStoreType) ?
            KeyStore.getDefaultType() :
            keyStoreType);
    log.info("Using keyStore Type: {}", keyStore.getType());
    try (InputStream keyStoreStream = Files.newInputStream(Paths.get(keyStoreFile))) {
      keyStore.load(keyStoreStream, keyStorePassword.toCharArray());
    }

    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(
        KeyManagerFactory.getDefaultAlgorithm());

    // The store password also unlocks the private keys, so the keys must share the store's
    // password or UnrecoverableKeyException is thrown.
    keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());

    SSLContext sslContext = SSLContext.getInstance("TLS");
    // A null SecureRandom makes the context use the default source of randomness.
    sslContext.init(keyManagerFactory.getKeyManagers(),
        trustManagers,
        null);

    return sslContext;
  }

  /**
   * An inline string wins over a file when both keys exist, and it is encoded as UTF-8. A file is
   * read as raw bytes. With neither key, an empty array is returned rather than null.
   */
  static byte[] getContentFromStringOrFile(@NonNull Configuration config,
      String stringKey, String fileKey) throws IOException {
    byte[] content;
    if (config.containsKey(stringKey)) {
      content = config.getString(stringKey)
          .getBytes(StandardCharsets.UTF_8);
    } else if (config.containsKey(fileKey)) {
      File file = new File(config.getString(fileKey));
      content = FileUtils.readFileToByteArray(file);
    } else {
      content = new byte[0];
    }

    return content;
  }

  /**
   * Only the exact, case-sensitive value "disk" selects disk buffering.
   */
  static boolean isSendingQueueDisk(@NonNull Configuration config) {
    return config.getString("telemetry.metrics.sending_queue.type")
        .equals("disk");
  }

  /**
   * The three duration keys are converted to milliseconds. The sizes are read as ints, and every
   * key must be present.
   */
  static StorageConfiguration buildDiskStorageConfiguration(@NonNull Configuration config) {

    return StorageConfiguration.builder()
        .setRootDir(new File(config.getString(
            "telemetry.metrics.sending_queue.disk.root_dir")))
        .setDebugEnabled(config.getBoolean(
            "telemetry.metrics.sending_queue.disk.debug_enabled"))
        .setMaxFileSize(config.getInt(
            "telemetry.metrics.sending_queue.disk.max_file_size"))
        .setMaxFolderSize(config.getInt(
            "telemetry.metrics.sending_queue.disk.max_folder_size"))
        .setMaxFileAgeForWriteMillis(config.getDuration(
                "telemetry.metrics.sending_queue.disk.max_file_age_write")
            .toMillis())
        .setMinFileAgeForReadMillis(config.getDuration(
                "telemetry.metrics.sending_queue.disk.min_file_age_read")
            .toMillis())
        .setMaxFileAgeForReadMillis(config.getDuration(
                "telemetry.metrics.sending_queue.disk.max_file_age_read")
            .toMillis())
        .build();

  }

  /**
   * A proxy is built only when both host and port are set. A lone host or port logs a warning, and
   * null is returned, which means no proxy.
   */
  public static ProxyOptions getProxyOptions(@NonNull Configuration config) {
    if (config.containsKey("ingestion.proxy.host")
        && config.containsKey("ingestion.proxy.port")) {
      String host = config.getString("ingestion.proxy.host");
      int port = config.getInt("ingestion.proxy.port");

      // The address stays unresolved, so the host name is not looked up here.
      return ProxyOptions.create(
          InetSocketAddress.createUnresolved(host, port));
    } else if (config.containsKey("ingestion.proxy.host")
        || config.containsKey("ingestion.proxy.port")) {
      log.warn(
          "Both proxy host and port should be provided in configuration");
    }

    return null;
  }

  /**
   * Every retry key is read without a local default, so each must come from the supplied
   * configuration or its merged defaults.
   */
  static RetryPolicy getRetryPolicy(@NonNull Configuration config) {
    return RetryPolicy.builder()
        .setInitialBackoff(config.getDuration(
            "telemetry.metrics.retry_on_failure.initial_backoff"))
        .setBackoffMultiplier(config.getDouble(
            "telemetry.metrics.retry_on_failure.backoff_multiplier"))
        .setMaxBackoff(config.getDuration(
            "telemetry.metrics.retry_on_failure.max_backoff"))
        .setMaxAttempts(config.getInt(
            "telemetry.metrics.retry_on_failure.max_attempts"))
        .build();
  }

  /**
   * Returns the File whether it already existed or was just created with any missing parents. An
   * IOException is thrown only when mkdirs reports failure.
   */
  static File ensureDirectory(String directory) throws IOException {
    File dir = new File(directory);
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        throw new IOException("Failed to create directory: " + directory);
      }
    }
    return dir;
  }

  /**
   * Null means that disk buffering is not in use, so there is no directory to manage.
   */
  static String getDiskBufferDirectory(@NonNull Configuration config) {
    if (!isSendingQueueDisk(config)) {
      return null;
    }

    return config.getString("telemetry.metrics.sending_queue.disk.root_dir");
  }

}
