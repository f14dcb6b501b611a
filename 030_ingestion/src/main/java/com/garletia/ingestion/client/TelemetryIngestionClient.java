/*
 * Builds an OpenTelemetry SDK that periodically exports metrics to an OTLP HTTP endpoint,
 * configured entirely from a commons-configuration Configuration. The constructor builds the
 * Resource first and then the SDK, whose meter provider attaches that Resource to every export.
 * When the sending queue type is disk, the periodic reader writes to disk storage instead of the
 * network, and a separate MetricsDiskBufferExporter is created with the HTTP exporter and the same
 * storage settings. That exporter only runs after startMetricsDiskBufferExporterIfNeeded is
 * called. JVM shutdown hooks close the disk exporter and shut down the meter provider, and
 * getDiskBufferStatus reports the buffer directory's state together with whether that background
 * task is still running.
 */
package com.garletia.ingestion.client;

import static com.garletia.ingestion.config.CommonConfig.INGESTION_ENDPOINT_CONNECT_TIMEOUT;
import static com.garletia.ingestion.config.CommonConfig.INGESTION_ENDPOINT_TIMEOUT;
import static com.garletia.ingestion.config.CommonConfig.INGESTION_TLS_CA;
import static com.garletia.ingestion.config.CommonConfig.INGESTION_TLS_CA_FILE;
import static com.garletia.ingestion.config.CommonConfig.INGESTION_TLS_CERT;
import static com.garletia.ingestion.config.CommonConfig.INGESTION_TLS_CERT_FILE;
import static com.garletia.ingestion.config.CommonConfig.INGESTION_TLS_KEY;
import static com.garletia.ingestion.config.CommonConfig.INGESTION_TLS_KEYSTORE_FILE;
import static com.garletia.ingestion.config.CommonConfig.INGESTION_TLS_KEYSTORE_PASSWORD;
import static com.garletia.ingestion.config.CommonConfig.INGESTION_TLS_KEYSTORE_TYPE;
import static com.garletia.ingestion.config.CommonConfig.INGESTION_TLS_KEY_FILE;
import static com.garletia.ingestion.config.CommonConfig.INGESTION_TLS_TRUSTSTORE_FILE;
import static com.garletia.ingestion.config.CommonConfig.INGESTION_TLS_TRUSTSTORE_PASSWORD;
import static com.garletia.ingestion.config.TelemetryConfig.TELEMETRY_FORMAT;
import static com.garletia.ingestion.config.TelemetryConfig.TELEMETRY_METRICS_EXPORT_INTERVAL;
import static com.garletia.ingestion.config.TelemetryConfig.TELEMETRY_METRICS_RETRY_ON_FAILURE_BACKOFF_MULTIPLIER;
import static com.garletia.ingestion.config.TelemetryConfig.TELEMETRY_METRICS_RETRY_ON_FAILURE_INITIAL_BACKOFF;
import static com.garletia.ingestion.config.TelemetryConfig.TELEMETRY_METRICS_RETRY_ON_FAILURE_MAX_ATTEMPTS;
import static com.garletia.ingestion.config.TelemetryConfig.TELEMETRY_METRICS_RETRY_ON_FAILURE_MAX_BACKOFF;
import static com.garletia.ingestion.config.TelemetryConfig.TELEMETRY_METRICS_SENDING_QUEUE_DISK_MAX_FILE_AGE_WRITE;
import static com.garletia.ingestion.config.TelemetryConfig.TELEMETRY_METRICS_SENDING_QUEUE_DISK_SCAN_FREQUENCY;
import static com.garletia.ingestion.config.TelemetryConfig.TELEMETRY_RESOURCE_PREFIX;

import com.garletia.ingestion.telemetry.DiskBufferStatus;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.contrib.disk.buffering.MetricToDiskExporter;
import io.opentelemetry.contrib.disk.buffering.StorageConfiguration;
import io.opentelemetry.exporter.otlp.http.metrics.OtlpHttpMetricExporter;
import io.opentelemetry.exporter.otlp.http.metrics.OtlpHttpMetricExporterBuilder;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.common.export.ProxyOptions;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.export.AggregationTemporalitySelector;
import io.opentelemetry.sdk.metrics.export.MetricExporter;
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.resources.ResourceBuilder;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationRuntimeException;
import org.apache.commons.lang3.Validate;

/**
 * Wrapper class built on top of OpenTelemetry to add ingestion-specific capabilities
 * (DiskBufferExporter, for example).
 * <p>
 * It requires a non-empty instance of {@link Configuration} containing the properties
 * defined in {@link com.garletia.ingestion.config.CommonConfig} and
 * {@link com.garletia.ingestion.config.TelemetryConfig} in order to create
 * an {@link OpenTelemetry} instance accordingly.
 */
@Slf4j
public class TelemetryIngestionClient {

  /**
   * Read by every builder here and again by the start and status methods, so the values seen at
   * construction also drive later calls.
   */
  private final Configuration config;
  @Getter
  private final Resource resource;
  @Getter
  private final OpenTelemetry openTelemetry;
  /**
   * Assigned only when the disk sending queue is configured and stays null otherwise;
   * startMetricsDiskBufferExporterIfNeeded checks for it before running it.
   */
  private DiskBufferExporter metricsDiskBufferExporter;
  /**
   * Null until the first start; replaced with a new future whenever the previous run has
   * completed, normally or exceptionally.
   */
  private CompletableFuture<Void> metricsDiskBufferExporterFuture;

  /**
   * Order matters: config must be set before both builders read it, and resource must be set
   * before buildOpenTelemetry, because the meter provider is built from that field.
   */
  protected TelemetryIngestionClient(@NonNull Configuration config) {
    this.config = config;
    this.resource = buildResource();
    // Building an OpenTelemetry instance depending on telemetry.format
    this.openTelemetry = buildOpenTelemetry();
  }

  private OpenTelemetry buildOpenTelemetry() {
    // A missing telemetry.format gives a null String, and a switch on a null String throws
    // NullPointerException before any case is tried.
    final String format = config.getString(TELEMETRY_FORMAT);

    return switch (format) {
      case "otlp" -> {
        // Every checked keystore, certificate or I/O exception, and any runtime failure such as a
        // bad cast, is wrapped here so the constructor declares no checked exceptions.
        try {
          yield buildOtlpHttpOpenTelemetry();
        } catch (Exception e) {
          throw new ConfigurationRuntimeException("Invalid configuration found", e);
        }
      }
      // Only "otlp" is accepted; any other value fails construction immediately.
      default -> throw new UnsupportedOperationException("Unsupported telemetry format: " + format);
    };
  }

  /**
   * Build an OpenTelemetrySdk instance with an OtlpHttpMetricExporter using the properties in {@link #config}.
   *
   * @return OpenTelemetrySdk instance
   */
  private OpenTelemetry buildOtlpHttpOpenTelemetry() throws IOException, UnrecoverableKeyException,
                                                            CertificateException, KeyStoreException,
                                                            NoSuchAlgorithmException, KeyManagementException {
    final OtlpHttpMetricExporter httpMetricExporter = getOtlpHttpMetricExporter();
    MetricExporter finalMetricExporter = httpMetricExporter;

    // In disk mode the periodic reader gets the disk exporter rather than the HTTP one. The
    // temporality supplier is taken from the HTTP exporter so stored metrics keep its
    // delta-preferred selection.
    if (ClientUtils.isSendingQueueDisk(config)) {
      final StorageConfiguration storageConfiguration = ClientUtils.buildDiskStorageConfiguration(config);
      finalMetricExporter = MetricToDiskExporter.create(httpMetricExporter, storageConfiguration,
                                                        httpMetricExporter::getAggregationTemporality);
      metricsDiskBufferExporter = new MetricsDiskBufferExporter(httpMetricExporter,
                                                                storageConfiguration,
                                                                config.getDuration(TELEMETRY_METRICS_SENDING_QUEUE_DISK_SCAN_FREQUENCY),
                                                                config.getDuration(INGESTION_ENDPOINT_TIMEOUT));
      // The JVM runs shutdown hooks concurrently and in no set order, so this close may run before
      // or after the meter provider shutdown registered below.
      Runtime.getRuntime().addShutdownHook(new Thread(metricsDiskBufferExporter::close));
    }

    // A single PeriodicMetricReader pushes collected metrics to finalMetricExporter once per
    // configured export interval.
    final SdkMeterProvider sdkMeterProvider = SdkMeterProvider.builder()
        .setResource(resource)
        .registerMetricReader(PeriodicMetricReader.builder(finalMetricExporter)
                                  .setInterval(config.getDuration(TELEMETRY_METRICS_EXPORT_INTERVAL))
                                  .build())
        .build();

    final OpenTelemetrySdk otlpSdk = OpenTelemetrySdk.builder()
        .setMeterProvider(sdkMeterProvider)
        .build();
    // Shuts the meter provider down at JVM exit, through the SDK's own meter provider reference.
    Runtime.getRuntime().addShutdownHook(new Thread(otlpSdk.getSdkMeterProvider()::shutdown));

    return otlpSdk;
  }

  private OtlpHttpMetricExporter getOtlpHttpMetricExporter() throws IOException, CertificateException, KeyStoreException,
                                                                    NoSuchAlgorithmException, UnrecoverableKeyException,
                                                                    KeyManagementException {
    // The metrics path is appended to the base endpoint, so a base ending in /ingest yields
    // .../ingest/metrics.
    final String baseIngestionEndpoint = ClientUtils.getBaseIngestionEndpoint(config);

    // Uses gzip compression, delta-preferred temporality, and the retry policy built from the
    // configuration.
    final OtlpHttpMetricExporterBuilder metricExporterBuilder = OtlpHttpMetricExporter.builder()
        .setEndpoint(baseIngestionEndpoint + "/metrics")
        .setTimeout(config.getDuration(INGESTION_ENDPOINT_TIMEOUT))
        .setConnectTimeout(config.getDuration(INGESTION_ENDPOINT_CONNECT_TIMEOUT))
        .setCompression("gzip")
        .setAggregationTemporalitySelector(AggregationTemporalitySelector.deltaPreferred())
        .setRetryPolicy(ClientUtils.getRetryPolicy(config));

    // Store files take precedence. If a truststore is configured, any PEM properties are ignored.
    if (ClientUtils.isTlsStoreFile(config)) {
      final TrustManager[] trustManagers = ClientUtils.getTrustManagers(config.getString(INGESTION_TLS_TRUSTSTORE_FILE),
                                                                        config.getString(INGESTION_TLS_TRUSTSTORE_PASSWORD),
                                                                        config.getString(INGESTION_TLS_KEYSTORE_TYPE));
      final SSLContext sslContext = ClientUtils.getSslContext(trustManagers,
                                                              config.getString(INGESTION_TLS_KEYSTORE_FILE),
                                                              config.getString(INGESTION_TLS_KEYSTORE_PASSWORD),
                                                              config.getString(INGESTION_TLS_KEYSTORE_TYPE));
      // Requires the trust manager array to be non-empty with an X509TrustManager first; otherwise
      // the resulting runtime exception is wrapped by buildOpenTelemetry.
      metricExporterBuilder.setSslContext(sslContext, (X509TrustManager) trustManagers[0]);
    } else if (ClientUtils.isTlsContent(config) || ClientUtils.isTlsContentFile(config)) {
      // The private key is passed first and the client certificate second. Each one comes from its
      // inline property or its _file variant.
      metricExporterBuilder.setClientTls(ClientUtils.getContentFromStringOrFile(config, INGESTION_TLS_KEY,
                                                                                INGESTION_TLS_KEY_FILE),
                                         ClientUtils.getContentFromStringOrFile(config, INGESTION_TLS_CERT,
                                                                                INGESTION_TLS_CERT_FILE));
      final byte[] caFileContent = ClientUtils.getContentFromStringOrFile(config, INGESTION_TLS_CA,
                                                                          INGESTION_TLS_CA_FILE);
      // An empty CA byte array means no CA was supplied, so the builder's trust setting is left
      // untouched.
      if (caFileContent.length > 0) {
        metricExporterBuilder.setTrustedCertificates(caFileContent);
      }
    }

    // A null result means no proxy is configured.
    final ProxyOptions proxyOptions = ClientUtils.getProxyOptions(config);
    if (proxyOptions != null) {
      metricExporterBuilder.setProxyOptions(proxyOptions);
    }

    return metricExporterBuilder.build();
  }


  /**
   * Build a Resource instance based on the properties set in {@link #config}.
   */
  private Resource buildResource() {
    // Starts from the SDK default resource, so configured attributes are added to its defaults,
    // and a configured key replaces a default with the same name.
    final ResourceBuilder builder = Resource.getDefault().toBuilder();

    // For each key under the prefix, the prefix plus its dot is stripped. For example,
    // telemetry.resource.host becomes host (substring from index 18 + 1 = 19), and
    // telemetry.resource.a.b becomes a.b.
    Iterator<String> it = config.getKeys(TELEMETRY_RESOURCE_PREFIX);
    while (it.hasNext()) {
      String key = it.next();
      String value = config.getString(key);
      // Keys whose value resolves to null are skipped rather than stored as attributes.
      if (value != null) {
        builder.put(key.substring(TELEMETRY_RESOURCE_PREFIX.length() + 1), value);
      }
    }

    return builder.build();
  }

  /**
   * Starts the thread exporting metrics when the SendingQueue type is set to disk.
   */
  public void startMetricsDiskBufferExporterIfNeeded() {
    // Does nothing outside disk mode, so it can be called unconditionally.
    if (ClientUtils.isSendingQueueDisk(config)) {
      // Throws NullPointerException if disk mode is on but no exporter was created during
      // construction.
      Validate.notNull(metricsDiskBufferExporter, "Telemetry disk buffer exporter is not initialized.");

      // Three cases are handled: never started, so start it; finished, so restart it; or still
      // running, so leave it alone.
      if (metricsDiskBufferExporterFuture == null) {
        log.info("Starting telemetry disk buffer exporter.");
        startMetricsDiskBufferExporter();
      } else if (metricsDiskBufferExporterFuture.isDone()) {
        log.warn("Telemetry disk buffer exporter has been stopped. Starting it again.");
        startMetricsDiskBufferExporter();
      } else {
        log.debug("Telemetry disk buffer exporter is already running. Doing nothing.");
      }
    } else {
      log.debug("Telemetry disk buffer exporter is not needed. Doing nothing.");
    }
  }

  /**
   * Synchronized and rechecked because the public caller's checks are unsynchronized. Two racing
   * callers can both reach here, but only one launches a run. runAsync without an executor runs
   * the task on the common ForkJoinPool.
   */
  private synchronized void startMetricsDiskBufferExporter() {
    if (metricsDiskBufferExporterFuture == null || metricsDiskBufferExporterFuture.isDone()) {
      metricsDiskBufferExporterFuture = CompletableFuture.runAsync(metricsDiskBufferExporter);
    }
  }

  private boolean isDiskBufferExporterRunning() {
    // Running means a run was started and its future has not completed.
    return metricsDiskBufferExporterFuture != null && !metricsDiskBufferExporterFuture.isDone();
  }

  /**
   * Gets the status of the disk buffer.
   * Returns empty if no disk buffer path is configured or the status cannot be read.
   *
   * @return Optional containing the status if configured, empty otherwise
   */
  public Optional<DiskBufferStatus> getDiskBufferStatus() {
    String diskBufferDirectory = ClientUtils.getDiskBufferDirectory(config);
    // Without a configured disk buffer directory there is nothing to scan, so no status is
    // produced.
    if (diskBufferDirectory == null) {
      return Optional.empty();
    }

    try {
      // Combines a scan of the buffer directory with the running flag and the export, file-age and
      // retry settings, so the status reflects the configured backoff.
      DiskBufferStatus status = DiskBufferStatus.createWithFileScanning(
          diskBufferDirectory,
          isDiskBufferExporterRunning(),
          config.getDuration(TELEMETRY_METRICS_EXPORT_INTERVAL),
          config.getDuration(TELEMETRY_METRICS_SENDING_QUEUE_DISK_MAX_FILE_AGE_WRITE),
          config.getDuration(TELEMETRY_METRICS_RETRY_ON_FAILURE_INITIAL_BACKOFF),
          config.getDouble(TELEMETRY_METRICS_RETRY_ON_FAILURE_BACKOFF_MULTIPLIER),
          config.getDuration(TELEMETRY_METRICS_RETRY_ON_FAILURE_MAX_BACKOFF),
          config.getInt(TELEMETRY_METRICS_RETRY_ON_FAILURE_MAX_ATTEMPTS));
      return Optional.of(status);
    } catch (Exception e) {
      log.warn("Failed to get disk buffer status: {}", e.getMessage());
      return Optional.empty();
    }
  }
}
