/*
 * Upgrades the agent's YAML descriptor in place. It loads the raw map, then runs each injected
 * migration whose version test passes for the old version, in ascending timestamp order. Each
 * step's result is fed to the next, and the final map is written back once.
 */
package com.garletia.agent.installer.migrator;

import com.garletia.agent.installer.MuleAgentYaml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Named("DescriptorMigrator")
@Singleton
public class DescriptorMigrator
{

    @Inject
    List<DescriptorMigration> descriptorMigrations;

    public void migrate( File descriptorFile, String oldVersion )
    {
        try
        {
            MuleAgentYaml yamlHandler = MuleAgentYaml.newInstance( descriptorFile );
            Map configuration = yamlHandler.getRaw();
            // Sort descriptor migrations in timestamp ascending order
            List<DescriptorMigration> sortedMigrations = new ArrayList<>( descriptorMigrations );
            // Sorting a copy leaves the injected list untouched; equal timestamps keep their
            // injected order because Collections.sort is stable.
            Collections.sort( sortedMigrations );
            for ( DescriptorMigration descriptorMigration : sortedMigrations )
            {
                if ( descriptorMigration.isApplicable( oldVersion ) )
                {
                    // The returned map replaces the working one. A runtime exception from a step,
                    // such as the one DiskBufferingMigration throws, escapes this method before
                    // dumpUpdate, so nothing is written.
                    configuration = descriptorMigration.migrate( configuration );
                    System.out.println( "Applying migration " + descriptorMigration.getClass() + " to the Mule Agent descriptor." );
                }
                else
                {
                    System.out.println( "Skipping migration " + descriptorMigration.getClass() );

                }
            }
            yamlHandler.dumpUpdate( configuration );
        }
        catch ( IOException e )
        {
            // Read or write failures are only printed; the method returns normally, so callers
            // cannot tell the descriptor was left unchanged.
            System.out.println( "Error while processing descriptor file for update" );
            e.printStackTrace();

        }
    }


}
