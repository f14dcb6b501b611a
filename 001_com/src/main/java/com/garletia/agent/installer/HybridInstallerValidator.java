/*
 * Null checks on install arguments. Each throws IllegalArgumentException with a user-facing
 * message, which install prints through error instead of a stack trace.
 */
package com.garletia.agent.installer;

final class HybridInstallerValidator {

  private HybridInstallerValidator() {
  }

  static void validateAmcToken(String amcToken) {
    if (amcToken == null) {
      throw new IllegalArgumentException("Please provide the registration token");
    }
  }

  static void validateServerName(String agentName) {
    if (agentName == null) {
      throw new IllegalArgumentException("Please specify a name for the Mule instance");
    }
  }
}
