/*
 * Creates the -F/--api-platform-host option, which takes one API_PLATFORM_HOST value, from the
 * API_PLATFORM_HOST constant and the apHostConfiguration help text.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class ApiPlatformHostOptionBuilder implements AmcSetupOptionBuilder
{

    private ApiPlatformHostOptionBuilder()
    {
    }

    /**
     * The private constructor leaves this factory as the only way to get a builder, and the
     * builder holds no state.
     */
    public static ApiPlatformHostOptionBuilder newInstance()
    {
        return new ApiPlatformHostOptionBuilder();
    }

    @Override
    public Option build()
    {
        return Option.builder(CommandLineOptions.API_PLATFORM_HOST.getShortOption())
            .desc(InstallerMessages.apHostConfiguration())
            .numberOfArgs(CommandLineOptions.API_PLATFORM_HOST.getNumberOfArgs())
            .argName(CommandLineOptions.API_PLATFORM_HOST.getArgName())
            .longOpt(CommandLineOptions.API_PLATFORM_HOST.getLongOption()).build();
    }
}
