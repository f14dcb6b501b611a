/*
 * Creates the -D/--contract-caching-service-host option, which takes one
 * CONTRACT_CACHING_SERVICE_HOST value, with help text from ccsHostConfiguration.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class ContractCachingServiceHostOptionBuilder implements AmcSetupOptionBuilder
{

    private ContractCachingServiceHostOptionBuilder()
    {
    }

    public static ContractCachingServiceHostOptionBuilder newInstance()
    {
        return new ContractCachingServiceHostOptionBuilder();
    }

    @Override
    public Option build()
    {
        // All four settings come from CONTRACT_CACHING_SERVICE_HOST. With a count of 1 the value
        // is required, so a bare -D at the end of the command line fails to parse.
        return Option.builder(CommandLineOptions.CONTRACT_CACHING_SERVICE_HOST.getShortOption())
            .desc(InstallerMessages.ccsHostConfiguration())
            .numberOfArgs(CommandLineOptions.CONTRACT_CACHING_SERVICE_HOST.getNumberOfArgs())
            .argName(CommandLineOptions.CONTRACT_CACHING_SERVICE_HOST.getArgName())
            .longOpt(CommandLineOptions.CONTRACT_CACHING_SERVICE_HOST.getLongOption()).build();
    }
}
