/*
 * Creates the -Z/--auth-proxy-host option, which takes one AUTH_PROXY_SERVICE_HOST value, with
 * help text from authProxyHostConfiguration.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class AuthProxyServiceHostOptionBuilder implements AmcSetupOptionBuilder
{

    private AuthProxyServiceHostOptionBuilder()
    {
    }

    public static AuthProxyServiceHostOptionBuilder newInstance()
    {
        return new AuthProxyServiceHostOptionBuilder();
    }

    @Override
    public Option build()
    {
        // The short name, count, placeholder and long name all come from one constant, so renaming
        // the switch only needs the enum changed.
        return Option.builder(CommandLineOptions.AUTH_PROXY_SERVICE_HOST.getShortOption())
            .desc(InstallerMessages.authProxyHostConfiguration())
            .numberOfArgs(CommandLineOptions.AUTH_PROXY_SERVICE_HOST.getNumberOfArgs())
            .argName(CommandLineOptions.AUTH_PROXY_SERVICE_HOST.getArgName())
            .longOpt(CommandLineOptions.AUTH_PROXY_SERVICE_HOST.getLongOption()).build();
    }
}
