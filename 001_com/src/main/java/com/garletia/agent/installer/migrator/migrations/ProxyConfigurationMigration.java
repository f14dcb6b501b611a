/*
 * For upgrades from below 1.5.1, moves a non-empty proxyConfiguration from
 * transports.websocket.transport to globalConfiguration, creating globalConfiguration when absent.
 * Missing sections, or a missing or empty proxy map, leave the configuration unchanged.
 */
package com.garletia.agent.installer.migrator.migrations;

import com.garletia.agent.installer.migrator.DescriptorMigration;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.artifact.versioning.ComparableVersion;

@Named("ProxyConfigurationMigration")
@Singleton
public class ProxyConfigurationMigration extends DescriptorMigration
{

    private static final String TRANSPORTS_KEY = "transports";
    private static final String GLOBAL_CONFIGURATION_KEY = "globalConfiguration";
    private static final String WEBSOCKET_TRANSPORT_KEY = "websocket.transport";
    private static final String PROXY_CONFIGURATION_KEY = "proxyConfiguration";


    @Override
    public Long getTimestamp()
    {
        return 1470343560275L;
    }

    @Override
    public boolean isApplicable( String oldVersion )
    {
        ComparableVersion minimumVersion = new ComparableVersion( "1.5.1" );
        // "1.5.0" is lower than "1.5.1", so it applies; "1.5.1" compares equal and is skipped.
        return minimumVersion.compareTo( new ComparableVersion( oldVersion ) ) > 0;
    }

    @Override
    public Map migrate( Map configuration )
    {
        Map transportsConfigurations = ( Map ) configuration.get( TRANSPORTS_KEY );
        if ( transportsConfigurations == null )
            return configuration;
        Map websocketConfiguration = ( Map ) transportsConfigurations.get( WEBSOCKET_TRANSPORT_KEY );
        if ( websocketConfiguration == null )
            return configuration;
        Map proxyConfiguration = ( Map ) websocketConfiguration.get( PROXY_CONFIGURATION_KEY );
        // An empty proxy map is left in place on the transport rather than moved.
        if ( proxyConfiguration != null && !proxyConfiguration.isEmpty() )
        {
            // An existing globalConfiguration is kept, so a security entry placed there by
            // ExtractSecurityMigration survives; only proxyConfiguration inside it is overwritten.
            if ( configuration.get( GLOBAL_CONFIGURATION_KEY ) == null )
                configuration.put( GLOBAL_CONFIGURATION_KEY, new HashMap() );
            ( ( Map ) configuration.get( GLOBAL_CONFIGURATION_KEY ) ).put( PROXY_CONFIGURATION_KEY, proxyConfiguration );
            // Removing after the copy means the same map object now lives only under
            // globalConfiguration.
            websocketConfiguration.remove( PROXY_CONFIGURATION_KEY );
        }
        return configuration;
    }
}
