/*
 * Creates the -H/--hybrid option, which takes up to two values, with help text from
 * hybridManagementMode.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class HybridOptionBuilder implements AmcSetupOptionBuilder
{

    private HybridOptionBuilder()
    {
    }

    public static HybridOptionBuilder newInstance()
    {
        return new HybridOptionBuilder();
    }

    @Override
    public Option build()
    {
        // Both values are optional and are read in order, TOKEN then NAME. For example, "-H t n"
        // gives two values and a bare "-H" gives none.
        return Option.builder(CommandLineOptions.HYBRID.getShortOption())
            .desc(InstallerMessages.hybridManagementMode())
            .numberOfArgs(CommandLineOptions.HYBRID.getNumberOfArgs())
            .optionalArg(true)
            .argName(CommandLineOptions.HYBRID.getArgName())
            .longOpt(CommandLineOptions.HYBRID.getLongOption())
            .build();
    }
}
