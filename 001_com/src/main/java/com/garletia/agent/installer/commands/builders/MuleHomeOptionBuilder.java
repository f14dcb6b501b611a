/*
 * Creates the long-only --mule-home option, which takes one MULE_HOME value, with help text from
 * muleHomeDescription.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class MuleHomeOptionBuilder implements AmcSetupOptionBuilder
{

    private MuleHomeOptionBuilder()
    {
    }

    public static MuleHomeOptionBuilder newInstance()
    {
        return new MuleHomeOptionBuilder();
    }

    @Override
    public Option build()
    {
        // This uses the builder without a short name because MULE_HOME has none. The single value
        // is required.
        return Option.builder()
            .desc(InstallerMessages.muleHomeDescription())
            .numberOfArgs(CommandLineOptions.MULE_HOME.getNumberOfArgs())
            .argName(CommandLineOptions.MULE_HOME.getArgName())
            .longOpt(CommandLineOptions.MULE_HOME.getLongOption())
            .build();
    }
}
