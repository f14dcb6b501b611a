/*
 * Creates the long-only --environment option, which takes one ENVIRONMENT value. Its help text
 * lists the environment names supplied by AmcSetupOptionsBuilder.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class EnvironmentOptionBuilder implements AmcSetupOptionBuilder
{
    /**
     * These names are used only to build the description. The option itself does not check the
     * given value against them.
     */
    private String[] environments;

    private EnvironmentOptionBuilder(String[] environments)
    {
        this.environments = environments;
    }

    public static EnvironmentOptionBuilder newInstance(String[] environments)
    {
        return new EnvironmentOptionBuilder(environments);
    }

    @Override
    public Option build()
    {
        // The array is handed to environmentConfiguration each time build runs, so the help text
        // shows whatever the array holds at that moment.
        return Option.builder()
            .desc(InstallerMessages.environmentConfiguration(environments))
            .numberOfArgs(CommandLineOptions.ENVIRONMENT.getNumberOfArgs())
            .argName(CommandLineOptions.ENVIRONMENT.getArgName())
            .longOpt(CommandLineOptions.ENVIRONMENT.getLongOption())
            .build();
    }
}
