package com.garletia.agent.security;

import com.garletia.agent.security.providers.FipsConfigurationProvider;
import com.garletia.agent.security.providers.PropertyFipsConfigurationProvider;

/**
 * {@link AgentSecurityManagerBuilder} is responsible of building the {@link AgentSecurityManager}
 *
 */
public class AgentSecurityManagerBuilder {

    private boolean isFipsEnabled;

    private FipsConfigurationProvider fipsConfigurationProvider;

    public static AgentSecurityManagerBuilder create() {
        return new AgentSecurityManagerBuilder();
    }

    public static AgentSecurityManagerBuilder newInstance() {
        return create();
    }

    /**
     * enable to use the FIPS provider
     * @param isFipsEnabled flag to use the FIPS provider. If set to false non FIPS security configuration will be used
     * @return the {@link AgentSecurityManagerBuilder} with the new configuration
     */
    public AgentSecurityManagerBuilder enableFips(boolean isFipsEnabled) {
        this.isFipsEnabled = isFipsEnabled;
        return this;
    }

    /**
     * Use the FIPS configuration property, through {@link PropertyFipsConfigurationProvider}, to build the AgentSecurityManager
     * @return the {@link AgentSecurityManagerBuilder} with the new provider property configuration
     */
    public AgentSecurityManagerBuilder useFipsConfigurationProperty() {
        // After this call, build() reads the FIPS flag from the property provider instead of the
        // enableFips value.
        this.fipsConfigurationProvider = new PropertyFipsConfigurationProvider();
        return this;
    }

    /**
     * Builds the instance of {@link AgentSecurityManager} with its current configuration
     * @return the instance of {@link AgentSecurityManager} with its current configuration
     */
    public AgentSecurityManager build() {
        // When a configuration provider is set, its value decides FIPS mode and any enableFips
        // flag is ignored. Without one, the flag defaults to false, giving the non-FIPS strategy.
        if (fipsConfigurationProvider == null){
            return DefaultAgentSecurityManager.newInstance(isFipsEnabled);
        }
        return DefaultAgentSecurityManager.newInstance(fipsConfigurationProvider.isFipsEnabled());
    }

}
