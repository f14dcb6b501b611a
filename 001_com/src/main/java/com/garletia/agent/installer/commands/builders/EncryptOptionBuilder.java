/*
 * Creates the -E/--encrypt option, which takes one PLAIN_VALUE that may be left out.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class EncryptOptionBuilder implements AmcSetupOptionBuilder
{

    private EncryptOptionBuilder()
    {
    }

    public static EncryptOptionBuilder newInstance()
    {
        return new EncryptOptionBuilder();
    }

    @Override
    public Option build()
    {
        // Because the argument is optional, both "-E abc" and a bare "-E" parse. In the bare case
        // the option is present but carries no value.
        return Option.builder(CommandLineOptions.ENCRYPT.getShortOption())
            .desc(InstallerMessages.encryptionConfiguration())
            .numberOfArgs(CommandLineOptions.ENCRYPT.getNumberOfArgs())
            .optionalArg(true)
            .argName(CommandLineOptions.ENCRYPT.getArgName())
            .longOpt(CommandLineOptions.ENCRYPT.getLongOption())
            .build();
    }
}
