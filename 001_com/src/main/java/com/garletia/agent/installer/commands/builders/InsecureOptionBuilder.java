/*
 * Creates the -I/--insecure flag, which takes no value, with help text from insecureMode.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class InsecureOptionBuilder implements AmcSetupOptionBuilder
{

    private InsecureOptionBuilder()
    {
    }

    public static InsecureOptionBuilder newInstance()
    {
        return new InsecureOptionBuilder();
    }

    @Override
    public Option build()
    {
        // No count or placeholder is set, so the parser treats -I as a plain present-or-absent
        // switch.
        return Option.builder(CommandLineOptions.INSECURE.getShortOption())
            .desc(InstallerMessages.insecureMode())
            .longOpt(CommandLineOptions.INSECURE.getLongOption())
            .build();
    }
}
