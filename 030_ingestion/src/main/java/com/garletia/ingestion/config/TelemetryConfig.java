package com.garletia.ingestion.config;

/**
 * Configuration for Telemetry (metrics, traces, logs).
 *
 * Configuration example:
 *
 * {@code
 *  # General
 *  telemetry.format=otlp
 *
 *  ## Resource attributes: static label values
 *  telemetry.resource.host=127.0.0.1
 *  telemetry.resource.index=0
 *  .....
 *
 *  # Metrics
 *  telemetry.metrics.export.interval=60s
 *
 *  telemetry.metrics.sending_queue.type=none
 *  telemetry.metrics.sending_queue.disk.root_dir=/tmp/metrics
 *  telemetry.metrics.sending_queue.disk.max_file_size=
 *  telemetry.metrics.sending_queue.disk.max_folder_size=
 *  telemetry.metrics.sending_queue.disk.max_file_age_write=
 *  telemetry.metrics.sending_queue.disk.min_file_age_read=
 *  telemetry.metrics.sending_queue.disk.max_file_age_read=
 *  telemetry.metrics.sending_queue.disk.scan_frequency=5s
 *  telemetry.metrics.retry_on_failure.initial_backoff=5s
 *  telemetry.metrics.retry_on_failure.backoff_multiplier=1.5
 *  telemetry.metrics.retry_on_failure.max_backoff=10s
 *  telemetry.metrics.retry_on_failure.max_attempts=10
 *
 * }
 */
public class TelemetryConfig {

    /**
     * The telemetry format. Valid values: otlp.
     */
    public static final String TELEMETRY_FORMAT = "telemetry.format";

    /**
     * Prefix for resource attributes, which are static label values.
     * Each property under this prefix is added as a Resource attribute named after
     * the property with the prefix removed.
     * Example: telemetry.resource.host=127.0.0.1 adds the attribute "host".
     */
    public final static String TELEMETRY_RESOURCE_PREFIX = "telemetry.resource";

    /**
     * Interval at which metrics are exported.
     */
    public final static String TELEMETRY_METRICS_EXPORT_INTERVAL = "telemetry.metrics.export.interval";

    /**
     * Type of the queue where metrics will be kept. It can be:
     * ... none: default. The metrics will go directly to the export level.
     * ... disk: the metrics will be saved directly on the disk
     */
    public static final String TELEMETRY_METRICS_SENDING_QUEUE_TYPE = "telemetry.metrics.sending_queue.type";

    /**
     * Root directory to store the files read or written if disk type is set.
     */
    public static final String TELEMETRY_METRICS_SENDING_QUEUE_DISK_ROOT_DIR = "telemetry.metrics.sending_queue.disk.root_dir";

    /**
     * Whether debug is enabled for the disk storage.
     */
    public static final String TELEMETRY_METRICS_SENDING_QUEUE_DISK_DEBUG_ENABLED = "telemetry.metrics.sending_queue.disk.debug_enabled";

    /**
     * Maximum allowed size of each file created with metrics.
     * More at StorageConfiguration.getMaxFileSize()
     */
    public static final String TELEMETRY_METRICS_SENDING_QUEUE_DISK_MAX_FILE_SIZE = "telemetry.metrics.sending_queue.disk.max_file_size";

    /**
     * Maximum size allowed for the folder used to storage files with metrics.
     * More at StorageConfiguration.getMaxFolderSize()
     */
    public static final String TELEMETRY_METRICS_SENDING_QUEUE_DISK_MAX_FOLDER_SIZE = "telemetry.metrics.sending_queue.disk.max_folder_size";

    /**
     * It is the amount of time an agent can use to write data in a file, after this time it
     * must roll-over to a new file.
     * More at StorageConfiguration.getMaxFileAgeForWrite()
     */
    public static final String TELEMETRY_METRICS_SENDING_QUEUE_DISK_MAX_FILE_AGE_WRITE = "telemetry.metrics.sending_queue.disk.max_file_age_write";

    /**
     * More at StorageConfiguration.getMinFileAgeForRead()
     */
    public static final String TELEMETRY_METRICS_SENDING_QUEUE_DISK_MIN_FILE_AGE_READ = "telemetry.metrics.sending_queue.disk.min_file_age_read";

    /**
     * More at StorageConfiguration.getMaxFileAgeForRead()
     */
    public static final String TELEMETRY_METRICS_SENDING_QUEUE_DISK_MAX_FILE_AGE_READ = "telemetry.metrics.sending_queue.disk.max_file_age_read";

    /**
     * Frequency considered to try to read files with metrics stored in disk.
     */
    public static final String TELEMETRY_METRICS_SENDING_QUEUE_DISK_SCAN_FREQUENCY = "telemetry.metrics.sending_queue.disk.scan_frequency";
    /**
     * Shared stem of the four retry keys below. Each of those keys spells the stem out in full, so
     * changing this value alone does not rename them.
     */
    private final static String TELEMETRY_METRICS_RETRY_ON_FAILURE_PREFIX = "telemetry.metrics.retry_on_failure";

    /**
     * Represents the initial time value to wait before trying to deliver metrics if it failed.
     */
    public final static String TELEMETRY_METRICS_RETRY_ON_FAILURE_INITIAL_BACKOFF = "telemetry.metrics.retry_on_failure.initial_backoff";

    /**
     * Value to multiply the backoff by on each retry.
     */
    public final static String TELEMETRY_METRICS_RETRY_ON_FAILURE_BACKOFF_MULTIPLIER = "telemetry.metrics.retry_on_failure.backoff_multiplier";

    /**
     * The maximum amount of time to wait between sends when a request fails.
     */
    public final static String TELEMETRY_METRICS_RETRY_ON_FAILURE_MAX_BACKOFF = "telemetry.metrics.retry_on_failure.max_backoff";

    /**
     * The maximum number of retry attempts.
     */
    public final static String TELEMETRY_METRICS_RETRY_ON_FAILURE_MAX_ATTEMPTS = "telemetry.metrics.retry_on_failure.max_attempts";

    /**
     * Holds key constants only and is never instantiated. Durations such as 60s are read with
     * getDuration, and a missing retry key makes the disk buffer status come back empty.
     */
    private TelemetryConfig() {
    }
}
