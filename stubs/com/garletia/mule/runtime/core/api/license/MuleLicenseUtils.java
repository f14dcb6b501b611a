/*
 * Stand-in for the runtime's licence check. The real licence manager is not available here, so
 * this stand-in always refuses: no licence is ever found.
 */
package com.garletia.mule.runtime.core.api.license;

public class MuleLicenseUtils {

  private MuleLicenseUtils() {}

  public static MuleLicense getLicense() throws NoValidLicenseFoundException {
    throw new NoValidLicenseFoundException("No valid license found: this runtime stand-in has no license manager.");
  }
}
