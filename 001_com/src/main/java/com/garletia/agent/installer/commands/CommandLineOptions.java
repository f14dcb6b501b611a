/*
 * Lists each command-line switch the installer accepts, with its short name, long name, help
 * placeholder and value count. The option builders read these four values through the getters to
 * create Commons CLI options, so a change to a constant changes both how that option is parsed and
 * how it is printed.
 */
package com.garletia.agent.installer.commands;

public enum CommandLineOptions
{

    ENCRYPT("E", "encrypt", "PLAIN_VALUE", 1),
    /**
     * A null short name makes the option usable only in its long form, here --decrypt.
     */
    DECRYPT(null, "decrypt", "ENCRYPTED_VALUE", 1),
    SECURE("S", "secure"),
    INSECURE("I",  "insecure"),
    UPDATE("U", "update"),
    /**
     * The placeholder is written with inner "> <" separators because help output wraps argName in
     * angle brackets, so this prints as <TOKEN> <NAME>, matching the count of 2.
     */
    HYBRID("H", "hybrid", "TOKEN> <NAME", 2),
    AMC_HOST("A", "amc-host", "AMC_HOST", 1),
    MCM_HOST("W", "mcm-host", "MCM_HOST", 1),
    CORE_SERVICE_HOST("C", "cs-host", "CORE_SERVICES_HOST", 1),
    AUTH_PROXY_SERVICE_HOST("Z", "auth-proxy-host", "AUTH_PROXY_SERVICE_HOST", 1),
    API_PLATFORM_HOST("F", "api-platform-host", "API_PLATFORM_HOST", 1),
    CONTRACT_CACHING_SERVICE_HOST("D", "contract-caching-service-host", "CONTRACT_CACHING_SERVICE_HOST", 1),
    PROXY_CONFIGURATION("P", "proxy", "PROXY_HOST> <PROXY_PORT> <PROXY_USER> <PROXY_PASSWORD", 4),
    HELP(null, "help"),
    MULE_HOME(null, "mule-home", "MULE_HOME", 1),
    SKIP_GATEWAY_CLIENT_ID(null, "skip-gateway-clientid"),
    ENCRYPTION_KEY(null, "encryption-key", "ENCRYPTION_KEY", 1),
    ENVIRONMENT(null, "environment", "ENVIRONMENT", 1),
    REGION("R", "region", "REGION", 1),
    FIPS(null, "fips");

    private String shortOption;
    private String longOption;
    private String argName;
    private int numberOfArgs;

    /**
     * Constructor for flags: no placeholder and a count of -1. The builders for flag options never
     * pass that count to numberOfArgs.
     */
    private CommandLineOptions(String shortOption, String longOption)
    {
        this(shortOption, longOption, null);
    }

    private CommandLineOptions(String shortOption, String longOption, String argName)
    {
        this(shortOption, longOption, argName, -1);
    }

    private CommandLineOptions(String shortOption, String longOption, String argName, int numberOfArgs)
    {
        this.shortOption = shortOption;
        this.longOption = longOption;
        this.argName = argName;
        this.numberOfArgs = numberOfArgs;
    }

    public String getShortOption()
    {
        return shortOption;
    }

    public String getLongOption()
    {
        return longOption;
    }

    public String getArgName()
    {
        return argName;
    }

    public int getNumberOfArgs()
    {
        return numberOfArgs;
    }
}
