/*
 * Holds the endpoint URLs and trust-store file name the installer uses for one target environment.
 * EnvironmentInfoBuilder reads the parsed command line and loads a classpath properties file
 * chosen by the on-premises flag, the environment or the region. It takes each URL from its
 * command-line option, falls back to the properties file for the ARM console URL, and leaves the
 * others empty. updateFromExternal can later replace the platform, core services, analytics,
 * websocket and auth URLs with values returned by a service. Any URL that came from the command
 * line keeps its value.
 */
package com.garletia.agent.installer;

import com.garletia.agent.installer.response.EnvironmentUrls;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang.ArrayUtils;

public final class EnvironmentInfo {

    /**
     * These fields are not final because updateFromExternal may replace them; isOnPrem and
     * trustStoreFileName never change after construction.
     */
    private PlatformUrl armConsoleUri;
    private PlatformUrl platformUri;
    private PlatformUrl analyticsUri;
    private PlatformUrl coreServicesUri;
    private PlatformUrl authServicesUri;
    private PlatformUrl mcmWebSocketUri;
    private final boolean isOnPrem;
    private final String trustStoreFileName;

    public EnvironmentInfo(PlatformUrl platformUri, PlatformUrl analyticsUri, PlatformUrl coreServicesUri, PlatformUrl authServicesUri, PlatformUrl armConsoleUri, PlatformUrl mcmWebSocketUri, String trustStoreFileName, boolean isOnPrem) {
        this.platformUri = platformUri;
        this.analyticsUri = analyticsUri;
        this.coreServicesUri = coreServicesUri;
        this.authServicesUri = authServicesUri;
        this.armConsoleUri = armConsoleUri;
        this.mcmWebSocketUri = mcmWebSocketUri;
        this.trustStoreFileName = trustStoreFileName;
        this.isOnPrem = isOnPrem;
    }

    /**
     * The getters unwrap PlatformUrl, so callers cannot see where a value came from.
     */
    public String getPlatformUri() {
        return platformUri.getUrl();
    }

    public String getAnalyticsUri() {
        return analyticsUri.getUrl();
    }

    public String getCoreServicesUri() {
        return coreServicesUri.getUrl();
    }

    public String getArmConsoleUri() {
        return armConsoleUri.getUrl();
    }

    public String getAuthServicesUri() {
        return authServicesUri.getUrl();
    }

    public String getMcmWebSocketUri() {
        return mcmWebSocketUri.getUrl();
    }

    public boolean isOnPrem() {
        return isOnPrem;
    }

    public String getTrustStoreFileName() {
        return trustStoreFileName;
    }

    /**
     * The ARM console URL and trust-store name are not taken from the response and stay as built.
     * Example: a platform URL left empty by the builder is replaced by a non-empty
     * getAnypointBaseUrl, while one given with -F is kept.
     */
    public void updateFromExternal(EnvironmentUrls environmentUrls) {
        platformUri = getOverridableUrl(platformUri, environmentUrls.getAnypointBaseUrl());
        coreServicesUri = getOverridableUrl(coreServicesUri, environmentUrls.getCoreServicesUrl());
        analyticsUri = getOverridableUrl(analyticsUri, environmentUrls.getAnalyticsUrl());
        mcmWebSocketUri = getOverridableUrl(mcmWebSocketUri, environmentUrls.getMcmWebsocketUrl());
        authServicesUri = getOverridableUrl(authServicesUri, environmentUrls.getAuthProxyUrl());
    }

    // Values given on the command line are never overridden by the service
    private PlatformUrl getOverridableUrl(PlatformUrl defaultUrl, String serviceUrl) {
        // A null or empty service value keeps the current URL, so a partial response updates only
        // the fields it fills.
        if (serviceUrl != null && !serviceUrl.isEmpty()
                && !PlatformUrl.PlatformUrlSource.COMMAND_LINE.equals(defaultUrl.getSource())) {
            return PlatformUrl.fromService(serviceUrl);
        }
        return defaultUrl;
    }

    @Override
    public String toString() {
        return "EnvironmentInfo{" +
                "platformUri='" + platformUri + '\'' +
                ", analyticsUri='" + analyticsUri + '\'' +
                ", authServicesUri='" + authServicesUri + '\'' +
                ", armConsoleUri='" + armConsoleUri + '\'' +
                ", mcmWebSocketUri='" + mcmWebSocketUri + '\'' +
                ", isOnPrem=" + isOnPrem +
                ", trustStoreFileName='" + trustStoreFileName + '\'' +
                '}';
    }

    public static class EnvironmentInfoBuilder {

        static final String ENVIRONMENT_ARG = "environment";
        static final String REGION_ARG = "region";
        static final String ENVIRONMENT_DEFAULT = "prod";
        /**
         * These arrays are the only accepted values for --environment and --region. Each name is
         * also the base of a properties resource: eu1, for example, loads eu1.properties.
         */
        static final String[] ENVIRONMENT_AVAILABLE = new String[]{"local", "devx", "qax", "stgx", "stgxdr", "uat", "prod", "performance", "eu1", "it-test", "gstg"};
        static final String[] REGION_AVAILABLE = new String[]{"prod", "eu1", "us_gov"};

        private PlatformUrl platformUri;

        /**
         * Always empty in the builder, so only updateFromExternal can give EnvironmentInfo an
         * analytics URL.
         */
        private final PlatformUrl analyticsUri = PlatformUrl.empty();
        private final PlatformUrl coreServicesUri;

        private final PlatformUrl authProxyServicesUri;

        private final PlatformUrl armConsoleUri;
        private final PlatformUrl mcmWebSocketUri;
        private String trustStoreFileName;

        private boolean isOnPrem;

        public EnvironmentInfoBuilder(CommandLine commandLine) {

            Properties properties = new Properties();

            String environmentPrefix = "onPrem";

            // Any -A value marks an on-premises setup. That skips environment and region
            // validation and loads onPrem.properties instead.
            isOnPrem = commandLine.getOptionValues("A") != null;

            if (!isOnPrem) {
                environmentPrefix = getEnvironmentPrefix(commandLine);
            }

            // An IOException while reading the properties prints its stack trace and ends the
            // process with status 1.
            try (InputStream propertiesStream = AgentInstaller.class.getClassLoader().getResourceAsStream(environmentPrefix + ".properties")) {
                properties.load(propertiesStream);
            } catch (IOException e) {
                e.printStackTrace();
                System.exit(1);
            }

            String[] amcSetupOptions = commandLine.getOptionValues("A");
            String amcUri = properties.getProperty("hybrid.console.uri");

            // Only the first -A value is used. It takes precedence over hybrid.console.uri from
            // the properties file and is tagged with the command-line source.
            armConsoleUri = amcSetupOptions != null ? PlatformUrl.fromCommandLine(amcSetupOptions[0]) : PlatformUrl.fromPropertyFile(amcUri);

            String[] mcmWebSocketOptions = commandLine.getOptionValues("W");
            // -W, -C and -Z each use only their first value and stay empty when absent, which
            // leaves them for updateFromExternal to fill.
            mcmWebSocketUri = mcmWebSocketOptions != null ? PlatformUrl.fromCommandLine(mcmWebSocketOptions[0]) : PlatformUrl.empty();

            String[] coreServicesOptions = commandLine.getOptionValues("C");
            coreServicesUri = coreServicesOptions != null ? PlatformUrl.fromCommandLine(coreServicesOptions[0]) : PlatformUrl.empty();

            String[] authProxyServicesOptions = commandLine.getOptionValues("Z");
            authProxyServicesUri = authProxyServicesOptions != null ? PlatformUrl.fromCommandLine(authProxyServicesOptions[0]) : PlatformUrl.empty();

            String[] anypointPlatformOptions = commandLine.getOptionValues("F");
            platformUri = anypointPlatformOptions != null ? PlatformUrl.fromCommandLine(anypointPlatformOptions[0]) : PlatformUrl.empty();
            if (platformUri.getUrl() != null) {
                // Strip the /apiplatform suffix from the given platform URL
                platformUri = PlatformUrl.fromCommandLine(platformUri.getUrl().replace("/apiplatform", ""));
            }

            trustStoreFileName = properties.getProperty("truststore.file.name");
        }

        /**
         * --environment is checked before --region, so when both are given the region is ignored.
         * An unknown name throws IllegalArgumentException listing the allowed values. With neither
         * option the prefix is prod.
         */
        public String getEnvironmentPrefix(CommandLine commandLine) {
            String prefix = commandLine.getOptionValue(ENVIRONMENT_ARG);
            if (prefix != null) {
                if (ArrayUtils.contains(ENVIRONMENT_AVAILABLE, prefix)) {
                    return prefix;
                } else {
                    throw new IllegalArgumentException("The selected environment (" + prefix + ") is not valid. Valid environments are: " + ArrayUtils.toString(ENVIRONMENT_AVAILABLE));
                }
            }

            prefix = commandLine.getOptionValue(REGION_ARG);
            if (prefix != null) {
                if (ArrayUtils.contains(REGION_AVAILABLE, prefix)) {
                    return prefix;
                } else {
                    throw new IllegalArgumentException("The selected region (" + prefix + ") is not valid. Valid regions are: " + ArrayUtils.toString(REGION_AVAILABLE));
                }
            }

            return ENVIRONMENT_DEFAULT;
        }

        public EnvironmentInfo build() {
            return new EnvironmentInfo(platformUri, analyticsUri, coreServicesUri, authProxyServicesUri, armConsoleUri, mcmWebSocketUri, trustStoreFileName, isOnPrem);
        }
    }

}
