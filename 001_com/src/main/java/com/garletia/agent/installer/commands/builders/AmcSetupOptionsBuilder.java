/*
 * Assembles the installer's full option set by calling one builder per CommandLineOptions constant
 * and adding each result to a single Options object. The path and the two arrays given at
 * construction only shape help text. modulesPath goes to the update option, environments to the
 * environment option and regions to the region option. The caller gets back the filled Options,
 * ready for a Commons CLI parser or help formatter.
 */
package com.garletia.agent.installer.commands.builders;

import org.apache.commons.cli.Options;

public class AmcSetupOptionsBuilder
{

    private String modulesPath;
    private String[] environments;
    private String[] regions;

    /**
     * Created with the instance and filled by build. A second call to build adds into this same
     * object instead of starting a new one.
     */
    Options options = new Options();

    private AmcSetupOptionsBuilder(String modulesPath, String[] environments, String[] regions)
    {
        this.modulesPath = modulesPath;
        this.environments = environments;
        this.regions = regions;
    }

    public static AmcSetupOptionsBuilder newInstance(String modulesPath, String[] environments, String[] regions)
    {
        return new AmcSetupOptionsBuilder(modulesPath, environments, regions);
    }

    /**
     * Twenty options are added, one for each enum constant. Options keys each one by its short
     * name, or by its long name when the short name is null. Two options sharing a key would
     * therefore leave only the one added later.
     */
    public Options build()
    {
        options.addOption(SecureOptionBuilder.newInstance().build());
        options.addOption(InsecureOptionBuilder.newInstance().build());
        options.addOption(UpdateOptionBuilder.newInstance(modulesPath).build());
        options.addOption(HybridOptionBuilder.newInstance().build());
        options.addOption(AmcHostOptionBuilder.newInstance().build());
        options.addOption(McmHostOptionBuilder.newInstance().build());
        options.addOption(CoreServiceHostOptionBuilder.newInstance().build());
        options.addOption(AuthProxyServiceHostOptionBuilder.newInstance().build());
        options.addOption(ApiPlatformHostOptionBuilder.newInstance().build());
        options.addOption(ContractCachingServiceHostOptionBuilder.newInstance().build());
        options.addOption(ProxyConfigurationOptionBuilder.newInstance().build());
        options.addOption(EncryptOptionBuilder.newInstance().build());
        options.addOption(HelpOptionBuilder.newInstance().build());
        options.addOption(MuleHomeOptionBuilder.newInstance().build());
        options.addOption(SkipGatewayClientIdOptionBuilder.newInstance().build());
        options.addOption(EncryptionKeyOptionBuilder.newInstance().build());
        options.addOption(EnvironmentOptionBuilder.newInstance(environments).build());
        options.addOption(RegionOptionBuilder.newInstance(regions).build());
        options.addOption(FipsOptionBuilder.newInstance().build());
        options.addOption(DecryptOptionBuilder.newInstance().build());
        return options;
    }
}
