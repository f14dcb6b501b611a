/*
 * Creates the bare --fips flag: no short name and no value.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class FipsOptionBuilder implements AmcSetupOptionBuilder
{

    private FipsOptionBuilder()
    {
    }

    public static FipsOptionBuilder newInstance()
    {
        return new FipsOptionBuilder();
    }

    @Override
    public Option build()
    {
        // Unlike the other options it sets no description, so help output shows only the name.
        return Option.builder()
            .longOpt(CommandLineOptions.FIPS.getLongOption())
            .build();
    }
}
