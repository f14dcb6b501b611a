/* Stand-in for the runtime's licence API. */
package com.garletia.mule.runtime.core.api.license;

public class NoValidLicenseFoundException extends Exception {

  public NoValidLicenseFoundException(String message) {
    super(message);
  }
}
