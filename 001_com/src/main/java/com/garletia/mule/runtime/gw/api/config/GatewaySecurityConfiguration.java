/*
 * Reads gateway security settings from JVM system properties on every call. Setting an encryption
 * key switches encryption on. The policy encryption mode falls back to SENSITIVE_ONLY when it is
 * unset, blank or not recognised.
 */
package com.garletia.mule.runtime.gw.api.config;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration of the security requirements for gw
 */
public class GatewaySecurityConfiguration extends RuntimeConfiguration {


    private static final String ENCRYPTION_KEY = "anypoint.platform.encryption_key";
    private static final String POLICY_ENCRYPTION_MODE = "anypoint.platform.policy_encryption_mode";
    private static final EncryptionMode POLICY_ENCRYPTION_MODE_DEFAULT = EncryptionMode.SENSITIVE_ONLY;

    public String getEncryptionKey() {
        return StringUtils.trimToNull(System.getProperty(ENCRYPTION_KEY));
    }

    public boolean isEncryptionEnabled() {
        return getEncryptionKey() != null;
    }

    public boolean isSensitiveOnlyEncryption() {
        return parsePropertyValue().equals(EncryptionMode.SENSITIVE_ONLY);
    }

    private EncryptionMode parsePropertyValue() {
        // The value is trimmed and upper-cased before lookup, so " full " maps to FULL. An unknown
        // value such as "partial" logs a warning and yields the default.
        String modeInput = StringUtils.trimToNull(System.getProperty(POLICY_ENCRYPTION_MODE, POLICY_ENCRYPTION_MODE_DEFAULT.name()));
        if (modeInput == null) {
            return POLICY_ENCRYPTION_MODE_DEFAULT;
        }
        try {
            return EncryptionMode.valueOf(modeInput.toUpperCase());
        } catch (IllegalArgumentException e) {
            LOGGER.warn("{} is not a valid Policy Encryption configuration mode. {} mode will be used", modeInput, POLICY_ENCRYPTION_MODE_DEFAULT);
            return POLICY_ENCRYPTION_MODE_DEFAULT;
        }
    }

    /**
     * Once the property is removed, later isEncryptionEnabled calls return false.
     */
    public void clearEncryptionKey() {
        System.clearProperty(ENCRYPTION_KEY);
    }

    public enum EncryptionMode {
        FULL, SENSITIVE_ONLY
    }
}
