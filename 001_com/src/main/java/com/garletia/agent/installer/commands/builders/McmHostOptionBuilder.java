/*
 * Creates the -W/--mcm-host option, which takes one MCM_HOST value, with help text from
 * mcmHostConfiguration.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class McmHostOptionBuilder implements AmcSetupOptionBuilder
{

    private McmHostOptionBuilder()
    {
    }

    /**
     * The private constructor routes callers through this factory, and each call returns a new
     * builder that holds no state.
     */
    public static McmHostOptionBuilder newInstance()
    {
        return new McmHostOptionBuilder();
    }

    @Override
    public Option build()
    {
        return Option.builder(CommandLineOptions.MCM_HOST.getShortOption())
            .desc(InstallerMessages.mcmHostConfiguration())
            .numberOfArgs(CommandLineOptions.MCM_HOST.getNumberOfArgs())
            .argName(CommandLineOptions.MCM_HOST.getArgName())
            .longOpt(CommandLineOptions.MCM_HOST.getLongOption())
            .build();
    }
}
