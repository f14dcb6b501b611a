/*
 * Verifier that reports each configured component whose name was never registered as loaded, for
 * example because its jars are missing from the plugin folder.
 */
package com.garletia.agent.configuration.verifiers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

public class ConfiguredComponentsNotLoadedVerifier implements VerifierAlgorithm {

  @Override
  public List<String> verify(@NotNull Map configured, @NotNull Map<String, Object> loaded) {
    ArrayList<String> errors = new ArrayList<>();
    for (Object key : configured.keySet()) {
      // Only the key is checked, so null values in loaded still count. Example: configured {a, b}
      // with loaded {a} gives one message, for b.
      if (!loaded.containsKey(key)) {
        StringBuilder error = new StringBuilder()
            .append("The component '").append(key)
            .append("' is configured on your ").append("mule-agent.yml")
            .append(" descriptor file, but the required jars aren't present on your ")
            .append("${MULE_AGENT_PLUGIN_LIB}").append(" folder.");
        errors.add(error.toString());
      }
    }
    return errors;
  }
}
