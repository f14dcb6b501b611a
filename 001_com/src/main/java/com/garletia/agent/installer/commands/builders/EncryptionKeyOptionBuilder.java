/*
 * Creates the long-only --encryption-key option, which takes one ENCRYPTION_KEY value, with help
 * text from clientCredentialsEncryptionKeyDescription.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class EncryptionKeyOptionBuilder implements AmcSetupOptionBuilder
{

    private EncryptionKeyOptionBuilder()
    {
    }

    public static EncryptionKeyOptionBuilder newInstance()
    {
        return new EncryptionKeyOptionBuilder();
    }

    @Override
    public Option build()
    {
        // This uses the builder without a short name because ENCRYPTION_KEY has none. The value is
        // required, so a trailing --encryption-key with nothing after it fails to parse.
        return Option.builder()
            .desc(InstallerMessages.clientCredentialsEncryptionKeyDescription())
            .numberOfArgs(CommandLineOptions.ENCRYPTION_KEY.getNumberOfArgs())
            .argName(CommandLineOptions.ENCRYPTION_KEY.getArgName())
            .longOpt(CommandLineOptions.ENCRYPTION_KEY.getLongOption())
            .build();
    }
}
