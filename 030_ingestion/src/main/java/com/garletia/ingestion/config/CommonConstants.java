package com.garletia.ingestion.config;

/**
 * Commons constants for Telemetry (metrics, traces, logs).
 */
public class CommonConstants {

  /**
   * Namespace used for metrics, traces and logs.
   * Example: anypoint_ingest
   */
  public static final String MULESOFT_INGEST_NAMESPACE = "mulesoft.ingest.namespace";

  /**
   * Group used for metrics, traces and logs.
   * Example: mule
   */
  public static final String MULESOFT_INGEST_GROUP = "mulesoft.ingest.group";

  /**
   * OTEL standard property to set the service name.
   */
  public static final String SERVICE_NAME = "service.name";

  /**
   * Holds attribute name constants only and is never instantiated.
   */
  private CommonConstants() {
  }

}
