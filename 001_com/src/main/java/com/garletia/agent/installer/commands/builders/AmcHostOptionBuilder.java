/*
 * Creates the Commons CLI option for the AMC host, -A/--amc-host, which takes one AMC_HOST value.
 * Its names and count come from CommandLineOptions.AMC_HOST and its help text from
 * InstallerMessages.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class AmcHostOptionBuilder implements AmcSetupOptionBuilder
{

    private AmcHostOptionBuilder()
    {
    }

    /**
     * The private constructor makes this factory the only entry point, and each call returns a new
     * builder that holds no state.
     */
    public static AmcHostOptionBuilder newInstance()
    {
        return new AmcHostOptionBuilder();
    }

    @Override
    public Option build()
    {
        return Option.builder(CommandLineOptions.AMC_HOST.getShortOption())
            .desc(InstallerMessages.amcHostConfiguration())
            .numberOfArgs(CommandLineOptions.AMC_HOST.getNumberOfArgs())
            .argName(CommandLineOptions.AMC_HOST.getArgName())
            .longOpt(CommandLineOptions.AMC_HOST.getLongOption())
            .build();
    }
}
