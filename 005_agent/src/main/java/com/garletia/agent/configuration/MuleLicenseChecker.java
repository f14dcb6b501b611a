/*
 * Decides whether the Mule Agent may run: an evaluation runtime is accepted at once, otherwise the
 * "mule-ee" license must validate, and any failure is logged and then passed back to the caller.
 */
package com.garletia.agent.configuration;

import com.norlelio.licm.LicenseKeyException;
import com.norlelio.licm.LicenseManagementFactory;
import com.norlelio.licm.LicenseManager;

import org.mule.module.reboot.EEMuleContainerBootstrap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleLicenseChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(MuleLicenseChecker.class);

    public void check() throws LicenseKeyException {
        try {
            // Evaluation builds skip license validation entirely.
            if (EEMuleContainerBootstrap.isEval()) {
                LOGGER.info("Mule EE evaluation version. Enabling Mule Agent usage.");
            } else {
                LicenseManager licenseManager =
                        LicenseManagementFactory.getInstance().createLicenseManager("mule-ee");
                licenseManager.validate("mule-ee");
                LOGGER.info("Mule EE version. Enabling Mule Agent usage.");
            }
        } catch (final Exception e) {
            LOGGER.info("Mule version is not valid, it must be EE or EE evaluation. Can't enable Mule Agent usage.");
            // Rethrowing the caught Exception still fits the declared LicenseKeyException, because
            // Java rethrows only the checked types that the try block can throw.
            throw e;
        }
    }

}
