/*
 * Creates the -P/--proxy option, which carries proxy host, port, user and password, with help text
 * from proxyConfiguration.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class ProxyConfigurationOptionBuilder implements AmcSetupOptionBuilder
{

    private ProxyConfigurationOptionBuilder()
    {
    }

    public static ProxyConfigurationOptionBuilder newInstance()
    {
        return new ProxyConfigurationOptionBuilder();
    }

    @Override
    public Option build()
    {
        // It takes up to four values in order: host, port, user, password. Because the argument is
        // optional, a caller may stop early. For example, "-P proxy 8080" gives two values and
        // leaves user and password absent.
        return Option.builder(CommandLineOptions.PROXY_CONFIGURATION.getShortOption())
            .desc(InstallerMessages.proxyConfiguration())
            .numberOfArgs(CommandLineOptions.PROXY_CONFIGURATION.getNumberOfArgs())
            .optionalArg(true)
            .argName(CommandLineOptions.PROXY_CONFIGURATION.getArgName())
            .longOpt(CommandLineOptions.PROXY_CONFIGURATION.getLongOption())
            .build();
    }
}
