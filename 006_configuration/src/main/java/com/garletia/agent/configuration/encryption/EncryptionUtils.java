/*
 * Defines the ![algorithm,ciphertext] marker format, together with helpers that test for it and
 * extract the ciphertext.
 */
package com.garletia.agent.configuration.encryption;

public class EncryptionUtils {

    public static final String ENCRYPT_SUFFIX = "]";

    public static final String ENCRYPT_PREFIX = "![";

    public static final String ENCRYPT_ALGORITHM = "PBEWITHSHA1ANDDESEDE";

    public static final String ENCRYPT_ALGORITHM_DELIMITER = ",";

    private EncryptionUtils() {

    }

    public static boolean isEncryptedWithPBECipher(String value) {
        return value != null && value.startsWith(ENCRYPT_PREFIX + ENCRYPT_ALGORITHM + ENCRYPT_ALGORITHM_DELIMITER) && value.endsWith(ENCRYPT_SUFFIX);
    }

    public static boolean isEncryptedWithUnknownCipher(String value) {
        // Matches any ![ and ] wrapping whatever the algorithm, so it is also true for PBE-marked
        // values.
        return value != null && value.startsWith("![") && value.endsWith("]");
    }

    public static String getEncryptedValue(String value) {
        // Cuts fixed lengths without checking the marker, so call it only after
        // isEncryptedWithPBECipher. For ![PBEWITHSHA1ANDDESEDE,abc] it keeps indices 23 to 26,
        // which gives abc.
        return value.subSequence(ENCRYPT_PREFIX.length() + ENCRYPT_ALGORITHM.length() + ENCRYPT_ALGORITHM_DELIMITER.length(), value.length() - ENCRYPT_SUFFIX.length()).toString();
    }
}
