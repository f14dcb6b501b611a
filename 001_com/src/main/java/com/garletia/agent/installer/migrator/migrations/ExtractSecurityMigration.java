/*
 * For upgrades from below 1.5.0, moves security settings out of the websocket transport. The
 * handshake map stays on the transport, and the remaining security map becomes
 * globalConfiguration.security.
 */
package com.garletia.agent.installer.migrator.migrations;

import com.garletia.agent.installer.migrator.DescriptorMigration;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.artifact.versioning.ComparableVersion;

@Named("ExtractSecurityMigration")
@Singleton
public class ExtractSecurityMigration extends DescriptorMigration
{

    private static final String TRANSPORTS_KEY = "transports";
    private static final String GLOBAL_CONFIGURATION_KEY = "globalConfiguration";
    private static final String WEBSOCKET_TRANSPORT_KEY = "websocket.transport";
    private static final String SECURITY_KEY = "security";
    private static final String HANDSHAKE = "handshake";


    @Override
    public Long getTimestamp()
    {
        return 1465332120L;
    }

    @Override
    public boolean isApplicable( String oldVersion )
    {
        ComparableVersion minimumVersion = new ComparableVersion( "1.5.0" );
        return minimumVersion.compareTo( new ComparableVersion( oldVersion ) ) > 0;
    }

    @Override
    public Map migrate( Map configuration )
    {
        // Expects transports, websocket.transport and its security map to be present; if one is
        // missing, a later call throws NullPointerException.
        Map websocketConfiguration = ( Map ) ( ( Map ) configuration.get( TRANSPORTS_KEY ) ).get( WEBSOCKET_TRANSPORT_KEY );
        Map securityConfiguration = ( Map ) websocketConfiguration.get( SECURITY_KEY );
        Map handshake = ( Map ) securityConfiguration.get( HANDSHAKE );
        // Handshake is copied up before it is removed from security, so it survives the move.
        websocketConfiguration.put( HANDSHAKE, handshake );
        securityConfiguration.remove( HANDSHAKE );
        websocketConfiguration.remove( SECURITY_KEY );
        // A new map replaces any existing globalConfiguration, so afterwards it holds only
        // security. Later steps such as CreateAuthenticationProxyConfigurationMigration add to it.
        configuration.put( GLOBAL_CONFIGURATION_KEY, new HashMap() );
        ( ( Map ) configuration.get( GLOBAL_CONFIGURATION_KEY ) ).put( SECURITY_KEY, securityConfiguration );
        return configuration;
    }
}
