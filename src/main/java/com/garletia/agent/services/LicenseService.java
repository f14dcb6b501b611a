/*
 * Answers license checks: whether it is valid, its expiration Date, and named entitlements.
 */
package com.garletia.agent.services;

import java.util.Date;

public interface LicenseService {

  boolean hasValidLicense();

  Date getExpirationDate();

  boolean hasEntitlement(String entitlement);
}
