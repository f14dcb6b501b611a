/*
 * For upgrades from a version below 1.5.0, adds an authenticationProxy section to
 * globalConfiguration, with its endpoint taken from EnvironmentInfo.
 */
package com.garletia.agent.installer.migrator.migrations;

import com.garletia.agent.installer.EnvironmentInfo;
import com.garletia.agent.installer.migrator.DescriptorMigration;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.artifact.versioning.ComparableVersion;

@Named("CreateAuthenticationProxyConfigurationMigration")
@Singleton
public class CreateAuthenticationProxyConfigurationMigration extends DescriptorMigration
{

    private static final String AUTH_PROXY_ENDPOINT_KEY = "endpoint";
    private static final String AUTH_PROXY_CONFIGURATION_KEY = "authenticationProxy";
    private static final String GLOBAL_CONFIGURATION_KEY = "globalConfiguration";

    @Inject
    private EnvironmentInfo environmentInfo;

    @Override
    public Long getTimestamp()
    {
        return 1466625202356L;
    }

    @Override
    public boolean isApplicable( String oldVersion )
    {
        ComparableVersion minimumVersion = new ComparableVersion( "1.5.0" );
        // Applies only when the old version is strictly lower: "1.4.9" gives 1 and applies, while
        // "1.5.0" gives 0 and is skipped.
        return minimumVersion.compareTo( new ComparableVersion( oldVersion ) ) > 0;
    }

    @Override
    public Map migrate( Map configuration )
    {
        // globalConfiguration must already exist or the put below throws. ExtractSecurityMigration
        // creates it, applies to the same versions, and sorts earlier because its timestamp
        // 1465332120 is smaller than 1466625202356.
        Map globalConfiguration = ( Map ) configuration.get( GLOBAL_CONFIGURATION_KEY );
        Map authProxyConfiguration = new HashMap();
        authProxyConfiguration.put( AUTH_PROXY_ENDPOINT_KEY, environmentInfo.getAuthServicesUri() );
        // Replaces any authenticationProxy entry already present.
        globalConfiguration.put( AUTH_PROXY_CONFIGURATION_KEY, authProxyConfiguration );
        return configuration;
    }
}
