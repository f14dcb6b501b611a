/* Stand-in for the runtime's licence API. No licence can be had here: see MuleLicenseUtils. */
package com.garletia.mule.runtime.core.api.license;

import java.util.Date;

public interface MuleLicense {

  boolean isEvaluation();

  Date getExpirationDate();

  boolean hasEntitlement(String entitlement, String version);
}
