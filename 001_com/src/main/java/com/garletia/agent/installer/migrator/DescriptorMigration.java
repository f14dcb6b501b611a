/*
 * Base for one descriptor upgrade step: a timestamp that fixes its run order, a version test, and
 * a transform of the raw configuration map.
 */
package com.garletia.agent.installer.migrator;

import java.util.Map;

public abstract class DescriptorMigration implements Comparable<DescriptorMigration>
{


    public abstract Long getTimestamp();

    public abstract boolean isApplicable(String oldVersion);

    public abstract Map migrate(Map configuration);


    @Override
    public int compareTo(DescriptorMigration otherMigration)
    {
        // Sorts ascending by timestamp; a null timestamp throws NullPointerException.
        return this.getTimestamp().compareTo(otherMigration.getTimestamp());
    }
}
