/*
 * Contract for one configuration check, producing error messages or an empty list.
 */
package com.garletia.agent.configuration.verifiers;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

public interface VerifierAlgorithm {
  public List<String> verify(@NotNull Map configured, @NotNull Map<String, Object> loaded);
}
