/*
 * Creates the --decrypt option, which has no short name and takes one ENCRYPTED_VALUE.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class DecryptOptionBuilder implements AmcSetupOptionBuilder
{

    private DecryptOptionBuilder()
    {
    }

    public static DecryptOptionBuilder newInstance()
    {
        return new DecryptOptionBuilder();
    }

    @Override
    public Option build()
    {
        // The builder starts without a short name because DECRYPT has none. With optionalArg,
        // --decrypt may appear with no value, and getOptionValue then yields null.
        return Option.builder()
            .desc(InstallerMessages.decryptionConfiguration())
            .numberOfArgs(CommandLineOptions.DECRYPT.getNumberOfArgs())
            .optionalArg(true)
            .argName(CommandLineOptions.DECRYPT.getArgName())
            .longOpt(CommandLineOptions.DECRYPT.getLongOption())
            .build();
    }
}
