/*
 * Creates the -U/--update flag, which takes no value. Its help text is built from the modules path
 * handed in by AmcSetupOptionsBuilder.
 */
package com.garletia.agent.installer.commands.builders;

import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.commands.CommandLineOptions;

import org.apache.commons.cli.Option;

public class UpdateOptionBuilder implements AmcSetupOptionBuilder
{

    /**
     * The path is read only by updateAgentMessage in build and by getModulesPath, and it never
     * becomes an option value.
     */
    private String modulesPath;

    private UpdateOptionBuilder(String modulesPath)
    {
        this.modulesPath = modulesPath;
    }

    public static UpdateOptionBuilder newInstance(String modulesPath)
    {
        return new UpdateOptionBuilder(modulesPath);
    }

    protected String getModulesPath()
    {
        return modulesPath;
    }

    @Override
    public Option build()
    {
        // No count or placeholder is set, so -U is a plain switch even though its description
        // depends on the path.
        return Option.builder(CommandLineOptions.UPDATE.getShortOption())
            .desc(InstallerMessages.updateAgentMessage(modulesPath))
            .longOpt(CommandLineOptions.UPDATE.getLongOption())
            .build();
    }
}
