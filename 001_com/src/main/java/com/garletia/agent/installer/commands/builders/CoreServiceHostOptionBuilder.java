/*
 * Creates the -C/--cs-host option, which takes one CORE_SERVICES_HOST value, from
 * CORE_SERVICE_HOST and the csHostConfiguration help text.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class CoreServiceHostOptionBuilder implements AmcSetupOptionBuilder
{

    private CoreServiceHostOptionBuilder()
    {
    }

    public static CoreServiceHostOptionBuilder newInstance()
    {
        return new CoreServiceHostOptionBuilder();
    }

    @Override
    public Option build()
    {
        // The constant is named CORE_SERVICE_HOST while its placeholder reads CORE_SERVICES_HOST.
        // Help output shows the placeholder text, in the form <CORE_SERVICES_HOST>.
        return Option.builder(CommandLineOptions.CORE_SERVICE_HOST.getShortOption())
            .desc(InstallerMessages.csHostConfiguration())
            .numberOfArgs(CommandLineOptions.CORE_SERVICE_HOST.getNumberOfArgs())
            .argName(CommandLineOptions.CORE_SERVICE_HOST.getArgName())
            .longOpt(CommandLineOptions.CORE_SERVICE_HOST.getLongOption())
            .build();
    }
}
