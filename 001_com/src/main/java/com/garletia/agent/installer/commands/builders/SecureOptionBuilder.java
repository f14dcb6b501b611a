/*
 * Creates the -S/--secure flag, which takes no value, with help text from secureMode.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class SecureOptionBuilder implements AmcSetupOptionBuilder
{

    private SecureOptionBuilder()
    {
    }

    public static SecureOptionBuilder newInstance()
    {
        return new SecureOptionBuilder();
    }

    @Override
    public Option build()
    {
        // No count or placeholder is set, so -S is parsed as a plain switch.
        return Option.builder(CommandLineOptions.SECURE.getShortOption())
            .desc(InstallerMessages.secureMode())
            .longOpt(CommandLineOptions.SECURE.getLongOption())
            .build();
    }
}
