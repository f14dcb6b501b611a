/*
 * Creates the -R/--region option, which takes one REGION value. Its help text lists the region
 * names supplied by AmcSetupOptionsBuilder.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class RegionOptionBuilder implements AmcSetupOptionBuilder
{
    /**
     * The region names feed only the description. The parser accepts any single value.
     */
    private String[] regions;

    private RegionOptionBuilder(String[] regions)
    {
        this.regions = regions;
    }

    public static RegionOptionBuilder newInstance(String[] regions)
    {
        return new RegionOptionBuilder(regions);
    }

    @Override
    public Option build()
    {
        // A count of 1 without optionalArg makes the value required, so "-R" alone fails to parse.
        return Option.builder(CommandLineOptions.REGION.getShortOption())
            .desc(InstallerMessages.regionConfiguration(regions))
            .numberOfArgs(CommandLineOptions.REGION.getNumberOfArgs())
            .argName(CommandLineOptions.REGION.getArgName())
            .longOpt(CommandLineOptions.REGION.getLongOption())
            .build();
    }
}
