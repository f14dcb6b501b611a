/*
 * Creates the --help flag, which takes no value, with text from useHelp.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class HelpOptionBuilder implements AmcSetupOptionBuilder
{

    private HelpOptionBuilder()
    {
    }

    public static HelpOptionBuilder newInstance()
    {
        return new HelpOptionBuilder();
    }

    @Override
    public Option build()
    {
        // HELP's short name is null, so this gives a long-only flag even though it uses the
        // builder that accepts a name.
        return Option.builder(CommandLineOptions.HELP.getShortOption())
            .desc(InstallerMessages.useHelp())
            .longOpt(CommandLineOptions.HELP.getLongOption())
            .build();
    }
}
