/*
 * Checks the Mule EE license for the agent by asking the license manager to validate the "mule-ee"
 * key on every call, with nothing cached. An evaluation container counts as valid without
 * validating any key. Otherwise, a key that validates counts as valid. When validation fails, the
 * expiration date becomes null and every entitlement check answers false.
 */
package com.garletia.agent.util;

import com.garletia.agent.services.LicenseService;
import com.norlelio.licm.EnterpriseLicenseKey;
import com.norlelio.licm.LicenseKeyException;
import com.norlelio.licm.LicenseManagementFactory;
import com.norlelio.licm.LicenseManager;
import com.norlelio.licm.feature.Feature;

import java.util.Date;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.module.reboot.EEMuleContainerBootstrap;

@Named("internal.service.license")
@Singleton
public class DefaultLicenseService implements LicenseService {

  private static final Logger LOGGER = LogManager.getLogger();

  @Override
  public boolean hasValidLicense() {
    try {
      if (EEMuleContainerBootstrap.isEval()) {
        LOGGER.info("Mule EE evaluation version. Enabling Mule Agent usage.");
        return true;
      } else {
        // The returned key is ignored; only whether validation throws matters, and any exception,
        // not only LicenseKeyException, leads to false.
        getValidatedLicenseKey();
        LOGGER.info("Mule EE version. Enabling Mule Agent usage.");
        return true;
      }
    } catch (Exception e) {
      LOGGER.info("Mule version is not valid, it must be EE or EE evaluation. Can't enable Mule Agent usage.");
      LOGGER.debug(e);
      return false;
    }
  }

  @Override
  public Date getExpirationDate() {
    // Stays null when validation fails, so callers must handle a null date.
    Date muleLicenseExpirationDate = null;
    try {
      muleLicenseExpirationDate = getValidatedLicenseKey().getExpirationDate();
    } catch (LicenseKeyException e) {
      LOGGER.warn("Could not get mule license expiration date.", e);
    }
    return muleLicenseExpirationDate;
  }

  @Override
  public boolean hasEntitlement(String entitlement) {
    try {
      EnterpriseLicenseKey license = getValidatedLicenseKey();
      // An evaluation key grants every entitlement; otherwise the name must be among the key's
      // features.
      return license.isEvaluation() || license.getFeatures().hasFeature(new Feature(entitlement, ""));
    } catch (LicenseKeyException e) {
      LOGGER.debug(e);
      return false;
    }
  }

  /**
   * Builds a fresh manager per call, so each public method validates independently.
   */
  private EnterpriseLicenseKey getValidatedLicenseKey() throws LicenseKeyException {
    LicenseManager licenseManager = LicenseManagementFactory.getInstance().createLicenseManager("mule-ee");
    return licenseManager.validate("mule-ee");
  }

}
