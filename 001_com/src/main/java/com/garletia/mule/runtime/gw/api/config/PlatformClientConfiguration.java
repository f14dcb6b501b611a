/*
 * Supplies the platform connection settings, each read from a JVM system property at call time, so
 * a changed property takes effect on the next call. Timeouts and poll intervals are returned as
 * Period values in milliseconds or seconds. The client credentials and the proxy password pass
 * through a lazily created property encrypter, and a decryption failure surfaces as
 * GatewayConfigurationException. Offline mode depends on whether both client credentials are
 * present.
 */
package com.garletia.mule.runtime.gw.api.config;

import com.garletia.mule.runtime.gw.api.exception.GatewayConfigurationException;
import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.internal.encryption.ConfigurationPropertyEncrypter;
import com.garletia.mule.runtime.gw.internal.encryption.ConfigurationPropertyEncryptionFactory;
import com.garletia.mule.runtime.gw.internal.encryption.GatewayEncryptionException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.util.LazyValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration related with the PlatformClient.
 */
public class PlatformClientConfiguration extends RuntimeConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformClientConfiguration.class);
    private static final String CONNECT_TIMEOUT = "anypoint.platform.connect_timeout";
    public static final int CONNECT_TIMEOUT_DEFAULT = 10000;
    private static final String READ_TIMEOUT = "anypoint.platform.read_timeout";
    public static final int READ_TIMEOUT_DEFAULT = 10000;
    public static final String CLIENT_SECRET = "anypoint.platform.client_secret";
    private static final String CLIENT_ID = "anypoint.platform.client_id";
    private static final String IS_ON_PREM = "anypoint.platform.on_prem";
    public static final String POLL_APIS_FREQ = "anypoint.platform.poll_policies_freq";
    private static final int POLL_APIS_FREQ_DEFAULT = 60; // in seconds
    public static final String POLL_CLIENTS_FREQ = "anypoint.platform.poll_clients_freq";
    private static final int POLL_CLIENTS_FREQ_DEFAULT = 15; // in seconds
    private static final String POLL_KEEP_ALIVE_FREQ = "anypoint.platform.api_keep_alive_freq";
    private static final int POLL_KEEP_ALIVE_FREQ_DEFAULT = 60; // in seconds
    private static final String PLATFORM_URI = "anypoint.platform.base_uri";
    private static final String PLATFORM_URI_DEFAULT = "https://anypoint.garletia.com";
    private static final String PLATFORM_ENABLE_SSL_VALIDATION = "anypoint.platform.enable_ssl_validation";
    private static final String PLATFORM_ENABLE_SSL_VALIDATION_DEFAULT = "true";
    private static final String PLATFORM_INITIALIZATION_RETRY_FREQ = "anypoint.platform.initialization_retry_freq";
    private static final int PLATFORM_INITIALIZATION_RETRY_FREQ_DEFAULT = 15;
    private static final String ANALYTICS_URI = "anypoint.platform.analytics_base_uri";
    private static final String PROXY_HOST = "anypoint.platform.proxy_host";
    private static final String PROXY_PORT = "anypoint.platform.proxy_port";
    private static final int PROXY_PORT_DEFAULT = 80;
    private static final String PROXY_USERNAME = "anypoint.platform.proxy_username";
    private static final String PROXY_PASSWORD = "anypoint.platform.proxy_password";
    public static final String BACKOFF = "anypoint.platform.backoff";
    private static final String BACKOFF_DEFAULT = "true";
    public static final String OUTAGE_STATUS_CODES = "anypoint.platform.outage_status_codes";
    /**
     * Returned when the outage codes property is unset or blank, or has a non-integer entry. Every
     * such caller shares this same fixed-size list from Arrays.asList.
     */
    public static final List<Integer> DEFAULT_OUTAGE_STATUS_CODES = Arrays.asList(401, 403, 405, 429, 503);

    /**
     * Created on the first get and reused afterwards by every getter that decrypts a property.
     */
    private LazyValue<ConfigurationPropertyEncrypter> encrypter = new LazyValue<>(() -> ConfigurationPropertyEncryptionFactory.createConfigurationPropertyEncrypter());

    public Boolean enableSSLValidation() {
        // An unset property defaults to true. Any other value except "true" (case-insensitive),
        // including a blank one, disables validation.
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(PLATFORM_ENABLE_SSL_VALIDATION, PLATFORM_ENABLE_SSL_VALIDATION_DEFAULT)));
    }

    public Period getConnectTimeout() {
        // Both timeouts are read as milliseconds through the inherited parser, with 10000 passed
        // as the default.
        return Period.millis(parsePositive0IntOrDefault(CONNECT_TIMEOUT, CONNECT_TIMEOUT_DEFAULT));
    }

    public Period getReadTimeout() {
        return Period.millis(parsePositive0IntOrDefault(READ_TIMEOUT, READ_TIMEOUT_DEFAULT));
    }

    public String getProxyHost() {
        return StringUtils.trimToNull(System.getProperty(PROXY_HOST));
    }

    public int getProxyPort() {
        return parseIntOrDefault(PROXY_PORT, PROXY_PORT_DEFAULT);
    }

    public String getProxyUserName() {
        return StringUtils.trimToNull(System.getProperty(PROXY_USERNAME));
    }

    public String getProxyPassword() {
        try {
            // A blank or unset property reaches the encrypter as null, and whatever process
            // returns is the result. Only GatewayEncryptionException is turned into a
            // configuration error.
            return encrypter.get().process(StringUtils.trimToNull(System.getProperty(PROXY_PASSWORD)));
        } catch (GatewayEncryptionException e) {
            throw new GatewayConfigurationException("Proxy Password cannot be decrypted");
        }
    }

    /**
     * Offline mode is enabled when {@link #CLIENT_ID} or {@link #CLIENT_SECRET} is not set.
     */
    public boolean isOfflineModeEnabled() {
        // True when either credential is unset or only whitespace. The raw, possibly encrypted
        // values are checked, not the decrypted ones.
        return StringUtils.trimToNull(System.getProperty(CLIENT_ID)) == null
                || StringUtils.trimToNull(System.getProperty(CLIENT_SECRET)) == null;
    }

    public String getClientId() {
        try {
            return encrypter.get().process(StringUtils.trimToNull(System.getProperty(CLIENT_ID)));
        } catch (GatewayEncryptionException e) {
            throw new GatewayConfigurationException("Client ID cannot be decrypted");
        }
    }

    public String getClientSecret() {
        try {
            return encrypter.get().process(StringUtils.trimToNull(System.getProperty(CLIENT_SECRET)));
        } catch (GatewayEncryptionException e) {
            throw new GatewayConfigurationException("Client Secret cannot be decrypted");
        }
    }

    public Period getApisPollFrequency() {
        // Interval properties are whole seconds. For example, a poll_policies_freq of 30 gives
        // Period.seconds(30). Without the property, the APIs poll uses 60, keep-alive uses 60 and
        // clients uses 15.
        return Period.seconds(parseIntOrDefault(POLL_APIS_FREQ, POLL_APIS_FREQ_DEFAULT));
    }

    public Period getApiKeepAliveFrequency() {
        return Period.seconds(parseIntOrDefault(POLL_KEEP_ALIVE_FREQ, POLL_KEEP_ALIVE_FREQ_DEFAULT));
    }

    public Period getClientsPollFrequency() {
        return Period.seconds(parseIntOrDefault(POLL_CLIENTS_FREQ, POLL_CLIENTS_FREQ_DEFAULT));
    }

    public Boolean isOnPrem() {
        // An unset or blank property gives false.
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(IS_ON_PREM)));
    }

    public String getPlatformUri() {
        // A property set only to spaces yields null here rather than the default URI, because the
        // default applies only when the property is absent.
        return StringUtils.trimToNull(System.getProperty(PLATFORM_URI, PLATFORM_URI_DEFAULT));
    }

    public void clearClientSecret() {
        // After this call, isOfflineModeEnabled returns true and getClientSecret passes null to
        // the encrypter.
        System.clearProperty(CLIENT_SECRET);
    }

    public int getPlatformInitializationRetryFrequency() {
        // Returned as a plain int with default 15. Unlike the other frequencies it is not wrapped
        // in a Period, so the caller decides its unit.
        return parseIntOrDefault(PLATFORM_INITIALIZATION_RETRY_FREQ, PLATFORM_INITIALIZATION_RETRY_FREQ_DEFAULT);
    }

    public String getAnalyticsUri() {
        return StringUtils.trimToNull(System.getProperty(ANALYTICS_URI));
    }

    public Boolean backoffEnabled() {
        // Backoff stays on unless the property is set to something other than true. A blank value
        // turns it off.
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(BACKOFF, BACKOFF_DEFAULT)));
    }

    public List<Integer> getOutagesStatusCodes() {
        return parseStatusCodes(StringUtils.trimToNull(System.getProperty(OUTAGE_STATUS_CODES)));
    }

    private List<Integer> parseStatusCodes(String outageCodes) {
        if(outageCodes == null) {
            return DEFAULT_OUTAGE_STATUS_CODES;
        }
        // Splits on commas with any surrounding whitespace, so "429, 503" gives [429, 503]. One
        // bad entry, such as "5xx" or an empty segment in "429,,503", discards the whole list; the
        // error is logged and the defaults are returned.
        String[] codesAsStrings = outageCodes.split("\\s*,\\s*");
        try {
            return Arrays.stream(codesAsStrings)
                    .map(Integer::parseInt).collect(Collectors.toList());
        } catch (NumberFormatException e) {
            LOGGER.error("Could not parse custom outage status codes, value configured: {}", outageCodes);
            return DEFAULT_OUTAGE_STATUS_CODES;
        }
    }
}
