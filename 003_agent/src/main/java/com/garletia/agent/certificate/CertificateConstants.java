/*
 * Holds the fixed values for building a certificate: a subject name template and its field values,
 * the key pair algorithm and size, the certificate, signing and keystore formats, and the alias
 * entries are stored under.
 */
package com.garletia.agent.certificate;

public final class CertificateConstants {

    /**
     * Takes exactly six string arguments, filled in the order CN, OU, O, L, ST, C; the constant
     * named S supplies the ST field.
     */
    public static final String DISTINGUISHED_NAME_FORMAT = "CN=%s, OU=%s, O=%s, L=%s, ST=%s, C=%s";
    public static final String CN = "mule";
    public static final String OU = "AGENT_ESB";
    public static final String O = "MULESOFT";
    public static final String L = "SAN FRANCISCO";
    public static final String S = "CALIFORNIA";
    public static final String C = "USA";
    public static final String CERTIFICATE_ALIAS = "agent";
    public static final String KEYPAIR_ALGORITHM = "RSA";
    public static final String PUBLIC_KEY_CERTIFICATE_FORMAT = "X.509";
    public static final String CSR_SIGNATURE_ALGORITHM = "MD5WithRSA";
    public static final String KEYSTORE_FORMAT = "JKS";
    public static final int KEY_SIZE = 2048;

    /**
     * The private constructor keeps this holder of static constants from being instantiated.
     */
    private CertificateConstants() {
        // Nothing to do
    }

}
