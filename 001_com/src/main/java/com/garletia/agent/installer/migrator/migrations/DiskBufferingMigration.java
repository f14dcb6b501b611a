/*
 * Blocks an upgrade from a version below 1.7.1 while disk buffer files named in the descriptor
 * still exist. getBufferFiles walks the nested configuration maps for buffer sections, and
 * getDiskBufferFilesInUse keeps the paths that are existing regular files. If any remain, migrate
 * throws with those paths listed instead of returning; otherwise the map is returned unchanged.
 */
package com.garletia.agent.installer.migrator.migrations;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.migrator.DescriptorMigration;
import com.garletia.agent.installer.migrator.migrations.exception.DiskBufferingMigrationException;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.artifact.versioning.ComparableVersion;

@Named("DiskBufferingMigration")
@Singleton
public class DiskBufferingMigration extends DescriptorMigration
{

    private static final long TIMESTAMP = 1496697396196L;
    private static final String BUFFER_KEY = "buffer";
    private static final String FILE_PATH_KEY = "filePath";

    @Override
    public Long getTimestamp()
    {
        return TIMESTAMP;
    }

    @Override
    public boolean isApplicable( String oldVersion )
    {
        ComparableVersion minimumVersion = new ComparableVersion( "1.7.1" );
        return minimumVersion.compareTo( new ComparableVersion( oldVersion ) ) > 0;
    }

    @Override
    public Map migrate( Map configuration )
    {
        List<String> filePaths = getDiskBufferFilesInUse( configuration );
        // The exception is unchecked, so it passes through DescriptorMigrator's IOException
        // handler and stops the descriptor from being written.
        if ( !filePaths.isEmpty() )
            throw new DiskBufferingMigrationException( InstallerMessages.removeOldDiskBufferMessage( filePaths ) );
        else
            return configuration;
    }

    public List<String> getDiskBufferFilesInUse( Map<String, Object> configuration )
    {
        List<String> filePaths = new LinkedList<>();
        for ( String bufferFile : getBufferFiles( configuration ) )
        {
            File file = new File( bufferFile );
            // Directories and missing paths are left out; only existing regular files count as in
            // use.
            if ( file.exists() && file.isFile() )
                filePaths.add( bufferFile );
        }
        return filePaths;
    }

    public List<String> getBufferFiles( Map<String, Object> values )
    {
        List<String> bufferFiles = new LinkedList<>();
        // Only map values are examined. A map under the key buffer that holds filePath contributes
        // that path and is not searched further; any other map is searched recursively. Example:
        // {a: {buffer: {filePath: "/tmp/b"}}, c: 1} yields ["/tmp/b"].
        for ( String key : values.keySet() )
        {
            Object value = values.get( key );
            if ( value instanceof Map )
            {
                if ( key.equals( BUFFER_KEY ) && ( ( Map ) value ).containsKey( FILE_PATH_KEY ) )
                    bufferFiles.add( ( String ) ( ( Map ) value ).get( FILE_PATH_KEY ) );
                else
                    bufferFiles.addAll( getBufferFiles( ( Map ) value ) );
            }
        }
        return bufferFiles;
    }
}
