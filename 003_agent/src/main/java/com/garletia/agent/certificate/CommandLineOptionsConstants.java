/*
 * Gathers the long names, short names and help texts of the command line options, together with a
 * default environment and a help formatter width, so callers share one spelling of each option
 * instead of repeating literals.
 */
package com.garletia.agent.certificate;

/**
 * Command line option names and descriptions.
 *
 */
public final class CommandLineOptionsConstants {

    /**
     * Several short names differ only by case, H here versus help's h and P for proxy versus p for
     * password, so they must be matched case-sensitively to stay distinct.
     */
    public static final String TOKEN_LONG = "hybrid";
    public static final String TOKEN_SHORT = "H";
    public static final String USERNAME_LONG = "username";
    public static final String USERNAME_SHORT = "u";
    public static final String USERNAME_DESC = "Anypoint Platform username";
    public static final String PASSWORD_LONG = "password";
    public static final String PASSWORD_SHORT = "p";
    public static final String PASSWORD_DESC = "Anypoint Platform password";
    public static final String PROXY_LONG = "proxy";
    public static final String PROXY_SHORT = "P";
    public static final String PROXY_DESC = "Proxy configuration";
    public static final String REGION_LONG = "region";
    public static final String REGION_SHORT = "r";
    public static final String REGION_DESC = "Anypoint Platform Cloud Control Plane region (ie: prod, eu1)";
    /**
     * Environment has only a long name, with no short form or description defined here.
     */
    public static final String ENVIRONMENT_LONG = "environment";
    public static final String HELP_LONG = "help";
    public static final String HELP_SHORT = "h";
    public static final String HELP_DESC = "help";
    /**
     * Used as the environment when none is given, and is one of the region examples quoted in
     * REGION_DESC.
     */
    public static final String DEFAULT_ENVIRONMENT = "prod";
    public static final int FORMATTER_WIDTH = 160;

    /**
     * O is distinct from every lowercase short name above.
     */
    public static final String OFFLINE_MODE_SHORT = "O";
    public static final String OFFLINE_MODE_LONG = "offline";
    public static final String OFFLINE_MODE_DESC = "Anypoint On-Premise Control Plane version this Mule Runtime Agent is registered to. This option cannot be used in conjunction with the online option";
    /**
     * The keystore path, password and alias options exist only in long form.
     */
    public static final String HYBRID_ONPREM_KEYSTORE_JKS_PATH_LONG = "hybrid-keystore-file";
    public static final String HYBRID_ONPREM_KEYSTORE_JKS_PASS_LONG = "hybrid-keystore-pass";
    public static final String HYBRID_ONPREM_KEYSTORE_JKS_ALIAS_LONG = "hybrid-keystore-alias";


    /**
     * These long names are just two letters and have no short form.
     */
    public static final String NEW_RUNTIME_ID_LONG = "ri";
    public static final String NEW_CONTEXT_ID_LONG = "ci";

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private CommandLineOptionsConstants() {
        // nothing to do
    }
}
