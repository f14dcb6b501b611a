/*
 * Creates the long-only --skip-gateway-clientid flag, which takes no value, with help text from
 * skipGatewayClientIdWrapperUpdate.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class SkipGatewayClientIdOptionBuilder implements AmcSetupOptionBuilder
{
    private SkipGatewayClientIdOptionBuilder()
    {
    }

    public static SkipGatewayClientIdOptionBuilder newInstance()
    {
        return new SkipGatewayClientIdOptionBuilder();
    }

    @Override
    public Option build()
    {
        // This uses the builder without a short name because SKIP_GATEWAY_CLIENT_ID has none. It
        // sets no count, so the flag carries no value.
        return Option.builder()
            .desc(InstallerMessages.skipGatewayClientIdWrapperUpdate())
            .longOpt(CommandLineOptions.SKIP_GATEWAY_CLIENT_ID.getLongOption())
            .build();
    }
}
