package com.garletia.agent.configuration.properties;

import com.garletia.agent.configuration.Environment;

import org.apache.commons.lang.StringUtils;

/**
 * The property used to set the agent master password. The system property
 * <code>mule.agent.configuration.password</code> takes precedence, otherwise the master password of the
 * environment is used.
 * <ul>
 * <li>Environment Variable: <code>AGENT_VAR_master_password</code></li>
 * <li>System Property: <code>mule.agent.configuration.password</code></li>
 * </ul>
 *
 */
public class MasterPasswordProperty extends AbstractAgentProperty {

    public static final String PROPERTY_NAME = "mule.agent.configuration.password";

    /**
     * Instances are created only through newInstance.
     */
    private MasterPasswordProperty(Environment environment) {
        super(environment);
    }

    /**
     * Create a new instance
     * @param environment environment that contains all the Environment variables and all the configured properties
     * @return a new instance
     */
    public static MasterPasswordProperty newInstance(Environment environment) {
        return new MasterPasswordProperty(environment);
    }

    /**
     * Name of the environment variable
     *
     * @return name of the environment variable
     */
    @Override
    public String getName() {
        // This is the environment variable name, not PROPERTY_NAME. The system property checked in
        // getValue has a different name.
        return "AGENT_VAR_master_password";
    }

    /**
     * It returns the value of the system property <code>mule.agent.configuration.password</code> if it's not blank,
     * otherwise it returns the master password of the environment.
     * @return the master password
     */
    @Override
    public String getValue() {
        // The system property is re-read on every call, so a later change is seen. A null, empty
        // or whitespace-only setting falls through to the environment.
        if(StringUtils.isNotBlank(System.getProperty(PROPERTY_NAME))) {
            return System.getProperty(PROPERTY_NAME);
        }
        // This may also be blank, in which case isBlank is true and orElseThrow throws.
        return getEnvironment().getMasterPassword();
    }
}
