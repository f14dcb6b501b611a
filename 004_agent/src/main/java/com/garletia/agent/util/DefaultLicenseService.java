/*
 * Answers license questions by fetching the current Mule license from MuleLicenseUtils on every
 * call, with nothing cached. Each method turns NoValidLicenseFoundException into a negative
 * answer, false or null, and logs it instead of throwing, so callers never see that exception.
 */
package com.garletia.agent.util;

import com.garletia.agent.services.LicenseService;
import com.garletia.mule.runtime.core.api.license.MuleLicense;
import com.garletia.mule.runtime.core.api.license.MuleLicenseUtils;
import com.garletia.mule.runtime.core.api.license.NoValidLicenseFoundException;

import java.util.Date;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of {@link LicenseService}.
 * 
 */
@Named("internal.service.license")
@Singleton
public class DefaultLicenseService implements LicenseService {

  private static final Logger LOGGER = LogManager.getLogger();

  // @formatter:off
  /**
   * (non-Javadoc)
   * @see com.garletia.agent.services.LicenseService#hasValidLicense()
   * @inheritDoc
   */
  // @formatter:on
  @Override
  public boolean hasValidLicense() {
    // Stays false unless getLicense returns without throwing.
    boolean isValidVersion = false;
    try {
      MuleLicense license = MuleLicenseUtils.getLicense();
      // Evaluation and full licenses both count as valid; the branch only picks the log message.
      if(license.isEvaluation()) {
        LOGGER.info("Mule EE evaluation version. Enabling Mule Agent usage.");
      } else {
        LOGGER.info("Mule EE version. Enabling Mule Agent usage.");
      }
      isValidVersion = true;
    } catch (NoValidLicenseFoundException e) {
      LOGGER.info("Mule version is not valid, it must be EE or EE evaluation. Can't enable Mule Agent usage.");
      // The exception itself is logged only at debug level, so the info line is the only visible
      // trace.
      LOGGER.debug(e);
    }
    return isValidVersion;
  }

  // @formatter:off
  /**
   * (non-Javadoc)
   * @see com.garletia.agent.services.LicenseService#getExpirationDate()
   * @inheritDoc
   */
  // @formatter:on
  @Override
  public Date getExpirationDate() {
    // Returned as null when no valid license can be loaded.
    Date muleLicenseExpirationDate = null;
    try {
      muleLicenseExpirationDate = MuleLicenseUtils.getLicense().getExpirationDate();
    } catch (NoValidLicenseFoundException e) {
      LOGGER.warn("Could not get mule license expiration date.", e);
    }
    return muleLicenseExpirationDate;
  }

  // @formatter:off
  /**
   * (non-Javadoc)
   * @see com.garletia.agent.services.LicenseService#hasEntitlement(java.lang.String)
   * @inheritDoc
   */
  // @formatter:on
  @Override
  public boolean hasEntitlement(String entitlement) {
    boolean hasLicense = false;
    try {
      MuleLicense license = MuleLicenseUtils.getLicense();
      // An evaluation license grants every entitlement. Because of the short-circuit,
      // hasEntitlement is consulted only for non-evaluation licenses, with an empty string as its
      // second argument.
      hasLicense = license.isEvaluation() || license.hasEntitlement(entitlement, "");
    } catch (NoValidLicenseFoundException e) {
      LOGGER.debug(e);
    }
    return hasLicense;
  }

}
