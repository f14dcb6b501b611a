/*
 * Reads mule.security.model from the system properties on every call and matches it against the
 * two FIPS model strings. Nothing is cached, so a later System.setProperty, such as the one in
 * FipsCryptographyStrategy.initialize, changes the answers at once.
 */
package com.garletia.agent.security.providers;

import com.garletia.agent.security.model.AgentSecurityModel;

public class PropertyFipsConfigurationProvider implements FipsConfigurationProvider {

  public static final String FIPS_140_2_SECURITY_MODEL = AgentSecurityModel.FIPS140_2.value();
  public static final String FIPS_140_3_SECURITY_MODEL = AgentSecurityModel.FIPS140_3.value();
  public static final String MULE_SECURITY_MODEL_PROPERTY = "mule.security.model";

  @Override
  public boolean isFipsEnabled() {
    String securityModel = System.getProperty(MULE_SECURITY_MODEL_PROPERTY);
    // An unset property gives null, and equals on the constant then returns false, so an unset
    // property means FIPS is off.
    return FIPS_140_2_SECURITY_MODEL.equals(securityModel) ||
        FIPS_140_3_SECURITY_MODEL.equals(securityModel);
  }

  public boolean isFips1403Enabled() {
    String securityModel = System.getProperty(MULE_SECURITY_MODEL_PROPERTY);
    return FIPS_140_3_SECURITY_MODEL.equals(securityModel);
  }

  public AgentSecurityModel getSecurityModel() {
    String securityModel = System.getProperty(MULE_SECURITY_MODEL_PROPERTY);
    // 140-3 is tested first; anything that matches neither string, including null or a different
    // case such as FIPS140-2, falls through to NONE.
    if (FIPS_140_3_SECURITY_MODEL.equals(securityModel)) {
      return AgentSecurityModel.FIPS140_3;
    } else if (FIPS_140_2_SECURITY_MODEL.equals(securityModel)) {
      return AgentSecurityModel.FIPS140_2;
    }
    return AgentSecurityModel.NONE;
  }
}
