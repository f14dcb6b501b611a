package com.garletia.ingestion.config;

/**
 * Commons configuration for Telemetry (metrics, traces, logs) and Worker Events
 * that must use the same configuration.
 *
 * Configuration example:
 *
 * {@code
 *  ingestion.type=otlp-http
 *  ingestion.endpoint.url=
 *  ingestion.endpoint.timeout=10s
 *  ingestion.endpoint.connect_timeout=10s
 *  ingestion.tls.truststore_file=
 *  ingestion.tls.truststore_password=
 *  ingestion.tls.keystore_file=
 *  ingestion.tls.keystore_password=
 *  ingestion.tls.keystore_type=PKCS12
 *  ingestion.tls.ca=
 *  ingestion.tls.ca_file=
 *  ingestion.tls.cert=
 *  ingestion.tls.cert_file=
 *  ingestion.tls.key=
 *  ingestion.tls.key_file=
 *  ingestion.proxy.host=
 *  ingestion.proxy.port=80
 * }
 *
 *
 * Note that ingestion.tls.* properties support two ways of setting up TLS:
 * <li> Using a truststore file and a keystore file.</li>
 * <li> Using a CA certificate in PEM format, a client certificate in PEM format and a client private key in PEM format.</li>
 *
 * Note that for each PEM property, there are two ways of setting it up:
 * <li> Using the direct property: ie ingestion.tls.ca</li>
 * <li> Using the property with the _file suffix: ie ingestion.tls.ca_file</li>
 *
 * The second should be used when the value is in an existing file in the filesystem.
 */
public class CommonConfig {

  /**
   * The type of ingestion client to be used. Valid values: otlp-http.
   */
  public static final String INGESTION_TYPE = "ingestion.type";

  /**
   * The URL of the ingestion endpoint.
   * Required.
   */
  public static final String INGESTION_ENDPOINT_URL = "ingestion.endpoint.url";

  /**
   * The read timeout for connections established with the ingestion endpoint.
   */
  public static final String INGESTION_ENDPOINT_TIMEOUT = "ingestion.endpoint.timeout";

  /**
   * The connect timeout for connections established with the ingestion endpoint.
   */
  public static final String INGESTION_ENDPOINT_CONNECT_TIMEOUT = "ingestion.endpoint.connect_timeout";

  /**
   * TLS configuration option (#1). See #2.
   * Path to the truststore file used for configuration TLS with the ingestion endpoint.
   *
   * Required (only if TLS is configured with a truststore).
   */
  public static final String INGESTION_TLS_TRUSTSTORE_FILE = "ingestion.tls.truststore_file";

  /**
   * TLS configuration option (#1).
   * Password for the truststore file set in INGESTION_TLS_TRUSTSTORE_FILE.
   *
   * Required (only if TLS is configured with a truststore).
   */
  public static final String INGESTION_TLS_TRUSTSTORE_PASSWORD = "ingestion.tls.truststore_password";

  /**
   * TLS configuration option (#1).
   * Path to the keystore file used for configuration TLS with the ingestion endpoint.
   *
   * Optional (only needed if TLS is configured with mutual TLS).
   */
  public static final String INGESTION_TLS_KEYSTORE_FILE = "ingestion.tls.keystore_file";

  /**
   * TLS configuration option (#1).
   * Password for the keystore file set in INGESTION_TLS_KEYSTORE_FILE.
   *
   * Required (only if mutual TLS is configured).
   */
  public static final String INGESTION_TLS_KEYSTORE_PASSWORD = "ingestion.tls.keystore_password";

  /**
   * TLS configuration option (#1).
   * Type of keystore to be used with the truststore and keystore files.
   */
  public static final String INGESTION_TLS_KEYSTORE_TYPE = "ingestion.tls.keystore_type";

  /**
   * TLS configuration option (#2). See #1.
   * CA certificate in PEM format.
   *
   * Required (only if TLS is configured with a CA certificate).
   */
  public static final String INGESTION_TLS_CA = "ingestion.tls.ca";

  /**
   * TLS configuration option (#2).
   * Path to a CA certificate in PEM format.
   *
   * Required (only if TLS is configured with a CA certificate).
   */
  public static final String INGESTION_TLS_CA_FILE = "ingestion.tls.ca_file";

  /**
   * TLS configuration option (#2).
   * Client certificate in PEM format.
   *
   * Optional (only needed if mutual TLS is configured).
   */
  public static final String INGESTION_TLS_CERT = "ingestion.tls.cert";

  /**
   * TLS configuration option (#2).
   * Path to a client certificate in PEM format.
   *
   * Optional (only needed if TLS is configured with a client certificate).
   */
  public static final String INGESTION_TLS_CERT_FILE = "ingestion.tls.cert_file";

  /**
   * TLS configuration option (#2).
   * Client private key in PEM format.
   *
   * Optional (only needed if TLS is configured with a client private key).
   */
  public static final String INGESTION_TLS_KEY = "ingestion.tls.key";

  /**
   * TLS configuration option (#2).
   * Path to a client private key in PEM format.
   *
   * Optional (only needed if TLS is configured with a client private key).
   */
  public static final String INGESTION_TLS_KEY_FILE = "ingestion.tls.key_file";

  /**
   * Proxy server host.
   * Optional (only needed if a proxy is set up before egressing to ingestion endpoint).
   */
  public static final String INGESTION_PROXY_HOST = "ingestion.proxy.host";

  /**
   * Proxy server port.
   * Optional (only needed if a proxy is set up before egressing to ingestion endpoint).
   */
  public static final String INGESTION_PROXY_PORT = "ingestion.proxy.port";

  /**
   * Holds key constants only and is never instantiated. When both TLS modes are configured,
   * TelemetryIngestionClient uses the truststore and keystore files and ignores the PEM
   * properties. For each PEM value, either the inline property or its _file variant may be set.
   */
  private CommonConfig() {
  }

}
